/*
 * A holder of constants that cannot be instantiated; IS_DEV is a boxed Boolean.
 */
package com.pelnotec.xinstall;

/**
 * Build settings of the SDK.
 */
public final class SdkConfig {
    /** True in a development build; this is a release build. */
    public static final Boolean IS_DEV = false;

    private SdkConfig() {
    }
}
