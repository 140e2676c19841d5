package D;

import android.app.Activity;

import androidx.window.layout.WindowLayoutInfo;

import app.window.WindowLayoutChangeCallbackWrapper;
import app.window.WindowLayoutTracker;

/** Stand-in for androidx.window's sidecar callback: hands an activity's new layout to that activity's wrappers. */
public final class j_2 {
    public final int kind;
    public final WindowLayoutTracker tracker;

    public j_2(int kind, WindowLayoutTracker tracker) {
        this.kind = kind;
        this.tracker = tracker;
    }

    public void a(Activity activity, WindowLayoutInfo layout) {
        for (Object wrapper : tracker.listeners) {
            if (((WindowLayoutChangeCallbackWrapper) wrapper).activity.equals(activity)) {
                ((WindowLayoutChangeCallbackWrapper) wrapper).accept(layout);
            }
        }
    }
}
