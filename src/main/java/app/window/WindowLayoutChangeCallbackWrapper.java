package app.window;

import android.app.Activity;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import java.util.concurrent.Executor;

/** One registered callback for an activity's window layouts, and the last layout it was handed. */
public final class WindowLayoutChangeCallbackWrapper {
    public final Activity activity;
    public final Executor executor;
    public final Consumer callback;
    public WindowLayoutInfo lastInfo;

    public WindowLayoutChangeCallbackWrapper(Activity activity, Executor executor, Consumer callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /** Keeps the new layout and hands it to the callback on the executor. */
    public final void accept(WindowLayoutInfo layout) {
        this.lastInfo = layout;
        this.executor.execute(() -> this.callback.accept(layout));
    }
}
