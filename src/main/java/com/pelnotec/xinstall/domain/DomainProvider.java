/*
 * The current domain is a volatile field that stays null until setDomain or useDefaultDomain runs.
 * The other getters read system properties on every call, so a changed property applies at once.
 */
package com.pelnotec.xinstall.domain;

import android.text.TextUtils;

/**
 * The SDK's current domain, with its default, built-in list and CDN address, all settings:
 * system properties xinstall.domain.default, xinstall.domain.builtin (comma-separated) and
 * xinstall.cdn.url.
 */
public final class DomainProvider {
    private static volatile String domain;

    private DomainProvider() {
    }

    public static String getDomain() {
        return domain;
    }

    public static void setDomain(String value) {
        domain = value;
    }

    public static String getDefaultDomain() {
        return System.getProperty("xinstall.domain.default", "localhost");
    }

    public static String[] getBuiltInDomains() {
        String list = System.getProperty("xinstall.domain.builtin", "");
        // The list is split on commas without trimming: "a,b" gives two entries, "a, b" keeps the
        // space in " b", and an empty or unset property gives none.
        return TextUtils.isEmpty(list) ? new String[0] : list.split(",");
    }

    public static void useDefaultDomain() {
        domain = getDefaultDomain();
    }

    public static String getCdnUrl() {
        return System.getProperty("xinstall.cdn.url", "http://localhost/xinstall/domains");
    }
}
