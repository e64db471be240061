/* Stand-in for Flutter's generated plugin registrant (host program): the app uses no plugins. */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
    }
}
