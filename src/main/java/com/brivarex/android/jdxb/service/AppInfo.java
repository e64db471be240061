/*
 * An eagerly created process-wide singleton whose five fields are set one at a time through
 * setters. A field that was never set stays null, or 0 for sysver, and no setter checks its
 * argument.
 */
package com.brivarex.android.jdxb.service;

/**
 * What the app tells about itself: channel, device id, app and system version, system type.
 */
public class AppInfo {
    private static final AppInfo INSTANCE = new AppInfo();
    private String chan;
    private String uuid;
    private String appver;
    /**
     * sysver is the only int field; the others are strings.
     */
    private int sysver;
    private String systype;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public void setChan(String chan) {
        this.chan = chan;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public void setSysver(int sysver) {
        this.sysver = sysver;
    }

    public void setSystype(String systype) {
        this.systype = systype;
    }
}
