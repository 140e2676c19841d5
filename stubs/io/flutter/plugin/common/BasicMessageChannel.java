package io.flutter.plugin.common;

/** Stand-in for the Flutter engine's message channel types: a message handler and its reply. */
public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }
}
