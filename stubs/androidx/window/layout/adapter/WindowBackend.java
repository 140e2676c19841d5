package androidx.window.layout.adapter;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/** Stand-in for androidx.window's layout source: adds a callback for a context's window layouts, or removes it. */
public interface WindowBackend {
    void unregisterLayoutChangeCallback(Consumer callback);

    void registerLayoutChangeCallback(Context context, Executor executor, Consumer callback);
}
