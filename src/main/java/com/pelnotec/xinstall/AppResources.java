/*
 * Holds the numeric resource id of one activity style, as a non-final static.
 */
package com.pelnotec.xinstall;

public final class AppResources {
    private AppResources() {}

    public static final class style {
        public static int OnePxActivityStyle = 2131755254;
        private style() {}
    }
}
