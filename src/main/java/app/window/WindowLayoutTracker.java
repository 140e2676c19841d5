/*
 * Adapts SidecarCompat to WindowBackend: each registered consumer is kept with its activity and
 * executor in a listener list, and the sidecar is told about each activity only once. The first
 * consumer for an activity registers it with the sidecar, directly if its window token exists or
 * via AttachStateListener once the decor view attaches. Later consumers get the last known layout
 * replayed. Unregistering drops a consumer's wrappers and tells the sidecar when an activity has
 * none left. Non-activity contexts, or no sidecar, get an empty WindowLayoutInfo.
 */
package app.window;

import kotlin.Unit;
import kotlin.collections.EmptyList;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.WindowBackend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Listeners live in a copy-on-write list, so iterating it always sees a stable snapshot. With a
 * null sidecar, unregisterLayoutChangeCallback() does nothing and registerLayoutChangeCallback()
 * reports WindowLayoutInfo(EmptyList.INSTANCE) straight away.
 */
public final class WindowLayoutTracker implements WindowBackend {
    /**
     * The lock is static, so register and unregister calls are serialised across every
     * WindowLayoutTracker, not just one instance.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    public static volatile WindowLayoutTracker instance;
    public final SidecarCompat sidecar;
    public final CopyOnWriteArrayList listeners;

    public WindowLayoutTracker(SidecarCompat sidecar) {
        this.sidecar = sidecar;
        this.listeners = new CopyOnWriteArrayList();
        if (sidecar != null) {
            // The extension callback is set only when a sidecar exists, which matches register and
            // unregister treating a null sidecar as having no layout source.
            sidecar.setExtensionCallback(new D.j_2(16, this));
        }
    }

    @Override // androidx.window.layout.adapter.WindowBackend
    public final void unregisterLayoutChangeCallback(Consumer callback) {
        lock.lock();
        try {
            if (this.sidecar == null) {
                return;
            }
            // Matching wrappers are collected first and removed in one removeAll call. Callbacks
            // match by reference, so a different but equal Consumer object does not unregister
            // anything.
            ArrayList arrayList = new ArrayList();
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                WindowLayoutChangeCallbackWrapper next = (WindowLayoutChangeCallbackWrapper) it.next();
                if (next.callback == callback) {
                    arrayList.add(next);
                }
            }
            this.listeners.removeAll(arrayList);
            Iterator it2 = arrayList.iterator();
            removed:
            while (it2.hasNext()) {
                // onWindowLayoutChangeListenerRemoved is called for an activity only when no remaining
                // wrapper refers to it.
                Activity activity = ((WindowLayoutChangeCallbackWrapper) it2.next()).activity;
                CopyOnWriteArrayList copyOnWriteArrayList = this.listeners;
                // The null check never fires for the final field. An empty list skips the scan and
                // goes straight to removing the activity from the sidecar.
                if (copyOnWriteArrayList == null || !copyOnWriteArrayList.isEmpty()) {
                    Iterator it3 = copyOnWriteArrayList.iterator();
                    while (it3.hasNext()) {
                        // The activity still has other listeners, so it stays registered.
                        if (((WindowLayoutChangeCallbackWrapper) it3.next()).activity.equals(activity)) {
                            continue removed;
                        }
                    }
                }
                SidecarCompat currentSidecar = this.sidecar;
                if (currentSidecar != null) {
                    currentSidecar.onWindowLayoutChangeListenerRemoved(activity);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override // androidx.window.layout.adapter.WindowBackend
    public final void registerLayoutChangeCallback(Context context, Executor executor, Consumer callback) {
        Object result = null;
        // Only an Activity can carry a window token; any other context leaves result null and gets
        // the empty layout at the end.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            lock.lock();
            try {
                SidecarCompat currentSidecar = this.sidecar;
                if (currentSidecar == null) {
                    // Returning inside try still runs the finally block, so the lock is released
                    // on this early exit.
                    callback.accept(new WindowLayoutInfo(EmptyList.INSTANCE));
                    return;
                }
                CopyOnWriteArrayList copyOnWriteArrayList = this.listeners;
                // This check runs before the new wrapper is added, so only the first wrapper for
                // an activity leads to onWindowLayoutChangeListenerAdded or to a deferred attach listener.
                boolean registered = false;
                if (copyOnWriteArrayList == null || !copyOnWriteArrayList.isEmpty()) {
                    Iterator it = copyOnWriteArrayList.iterator();
                    while (it.hasNext()) {
                        if (((WindowLayoutChangeCallbackWrapper) it.next()).activity.equals(activity)) {
                            registered = true;
                            break;
                        }
                    }
                }
                WindowLayoutChangeCallbackWrapper wrapper = new WindowLayoutChangeCallbackWrapper(activity, executor, callback);
                copyOnWriteArrayList.add(wrapper);
                // The list is append-only here, so the wrapper found is an earlier one. If its lastInfo
                // is still null, nothing is replayed.
                if (registered) {
                    // Replay the last known layout of the already registered activity.
                    WindowLayoutChangeCallbackWrapper existing = null;
                    Iterator it2 = copyOnWriteArrayList.iterator();
                    while (it2.hasNext()) {
                        WindowLayoutChangeCallbackWrapper next = (WindowLayoutChangeCallbackWrapper) it2.next();
                        if (activity.equals(next.activity)) {
                            existing = next;
                            break;
                        }
                    }
                    WindowLayoutInfo lastInfo = null;
                    if (existing != null) {
                        lastInfo = existing.lastInfo;
                        result = lastInfo;
                    }
                    if (result != null) {
                        // The replayed value is kept as the wrapper's lastInfo and handed to the callback
                        // on its executor.
                        wrapper.accept(lastInfo);
                    }
                } else {
                    // On the first registration the window token decides the path: with a token,
                    // the sidecar is told now; without one, the window is not attached yet and
                    // registration waits for the decor view.
                    IBinder token = null;
                    Window window = activity.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        if (attributes != null) {
                            token = attributes.token;
                            result = token;
                        }
                    }
                    if (result != null) {
                        currentSidecar.onWindowLayoutChangeListenerAdded(token, activity);
                    } else {
                        // AttachStateListener kind 0 reads the token after attach and then calls
                        // onWindowLayoutChangeListenerAdded itself.
                        AttachStateListener attachStateListener = new AttachStateListener(currentSidecar, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachStateListener);
                    }
                }
            } finally {
                lock.unlock();
            }
            // Marking result non-null here stops the empty-layout fallback below for every
            // activity context, including when no layout was replayed.
            result = Unit.INSTANCE;
        }
        // Reached only for a non-Activity context, since the null-sidecar case already returned
        // inside the lock.
        if (result == null) {
            callback.accept(new WindowLayoutInfo(EmptyList.INSTANCE));
        }
    }
}
