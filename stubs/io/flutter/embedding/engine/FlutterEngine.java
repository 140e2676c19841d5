package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for the Flutter engine: here only its messenger to the Dart side. */
public final class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
