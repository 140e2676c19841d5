package app.window;

import android.app.Activity;
import android.os.IBinder;

import androidx.window.layout.WindowLayoutInfo;

import java.util.HashMap;

/**
 * Stand-in for the device's window sidecar: keeps the registered activities' windows and reports
 * their layouts, which on this device have no display features.
 */
public final class SidecarCompat {
    public final HashMap<Activity, IBinder> windows = new HashMap<>();
    private D.j_2 callback;

    public void setExtensionCallback(D.j_2 callback) {
        this.callback = callback;
    }

    public void onWindowLayoutChangeListenerAdded(IBinder token, Activity activity) {
        windows.put(activity, token);
        if (callback != null) {
            callback.a(activity, new WindowLayoutInfo(kotlin.collections.EmptyList.INSTANCE));
        }
    }

    public void onWindowLayoutChangeListenerRemoved(Activity activity) {
        windows.remove(activity);
    }
}
