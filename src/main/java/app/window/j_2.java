package app.window;

import android.app.Activity;

import java.util.concurrent.Executor;

/** One registered callback for an activity's window layouts; c is the last layout it was handed. */
public final class j_2 {
    public final Activity a;
    public final Executor executor;
    public final Y.i_2 b;
    public Y.k_2 c;

    public j_2(Activity activity, Executor executor, Y.i_2 callback) {
        this.a = activity;
        this.executor = executor;
        this.b = callback;
    }

    /** Keeps the new layout and hands it to the callback on the executor. */
    public final void accept(Y.k_2 layout) {
        this.c = layout;
        this.executor.execute(() -> this.b.accept(layout));
    }
}
