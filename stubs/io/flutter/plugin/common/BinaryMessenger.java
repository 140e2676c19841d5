package io.flutter.plugin.common;

import java.util.HashMap;

/**
 * Stand-in for the Flutter engine's messenger: keeps each channel's handler and hands it the method
 * calls that the Dart side sends on that channel.
 */
public final class BinaryMessenger {
    private final HashMap<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** What the Dart side does: calls a method on a channel, and the handler answers through result. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
