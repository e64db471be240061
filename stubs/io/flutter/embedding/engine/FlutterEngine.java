/*
 * Stand-in for the Flutter engine (host program, not rebuilt). It only holds the Dart executor,
 * whose binary messenger the activity's channels are registered with and the Dart side's example
 * reaches them through.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
