package app.window;

import android.app.Activity;

import java.util.concurrent.Executor;

/** One registered callback for an activity's window layouts, and the last layout it was handed. */
public final class WindowLayoutChangeCallbackWrapper {
    public final Activity activity;
    public final Executor executor;
    public final Y.i_2 callback;
    public Y.k_2 lastInfo;

    public WindowLayoutChangeCallbackWrapper(Activity activity, Executor executor, Y.i_2 callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /** Keeps the new layout and hands it to the callback on the executor. */
    public final void accept(Y.k_2 layout) {
        this.lastInfo = layout;
        this.executor.execute(() -> this.callback.accept(layout));
    }
}
