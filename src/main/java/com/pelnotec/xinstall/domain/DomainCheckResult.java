/*
 * Immutable pair of a probed domain and its health outcome, queued by DomainManager for reporting.
 */
package com.pelnotec.xinstall.domain;

/**
 * 域名检查结果
 */
public final class DomainCheckResult {
    public final String domain;
    public final DomainStatus status;

    public DomainCheckResult(String domain, DomainStatus status) {
        this.domain = domain;
        this.status = status;
    }
}
