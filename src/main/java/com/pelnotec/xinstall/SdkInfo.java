/*
 * Exposes dev and debug flags, and prints the SDK version, these flags and the SDK type to
 * standard output once, when the class is initialized.
 */
package com.pelnotec.xinstall;

public final class SdkInfo {
    public final static Boolean IS_DEV = SdkConfig.IS_DEV;
    public final static Boolean DEBUG = false;

    static {
        System.out.println("SDK version:1.7.5");
        System.out.println("is_dev:" + IS_DEV);
        System.out.println("debug:" + DEBUG);
        System.out.println("sdk_type:2");
        System.out.println("sdk_third_version:1.7.5");
    }
}
