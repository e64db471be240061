/* Stand-in for Flutter's generated plugin registrant (host program): the app uses no plugins. */
package io.flutter.plugins;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(c7.c_2 engine) {
    }
}
