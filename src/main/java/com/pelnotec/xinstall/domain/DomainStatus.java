/*
 * Health-probe outcome; code is the numeric status sent in failure reports.
 */
package com.pelnotec.xinstall.domain;

public enum DomainStatus {
    FAILED(0, "失败"),
    SUCCESS(1, "成功");

    final int code;
    private final String label;

    DomainStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
