/*
 * Reacts when a view is first attached to a window, then stops listening. In kind 0 it waits for
 * an activity's decor view to attach, reads the window token that only exists from then on, and
 * registers the activity with SidecarCompat for layout updates. In kind 1 it puts a draw listener
 * on the target view once it is attached. Detach events do nothing in either mode.
 */
package app.window;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.flutter.plugin.platform.A_2;
import io.flutter.plugin.platform.B_2;
import io.flutter.plugin.platform.n_2;

import java.lang.ref.WeakReference;

/**
 * One listener type with two modes set by the constructor: kind 0 holds a SidecarCompat and a weakly held
 * Activity, and kind 1 holds a View and an n_2 owner.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;
    public final Object owner;


    public AttachStateListener(View target, n_2 owner) {
        this.kind = 1;
        this.target = target;
        this.owner = owner;
    }


    private final void onViewEvent(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                // The listener removes itself first, so each instance acts on one attach event at
                // most.
                view.removeOnAttachStateChangeListener(this);
                // The activity is held weakly and may already have been collected, in which case
                // get returns null.
                Activity activity = (Activity) ((WeakReference) this.owner).get();
                Window window;
                IBinder token = null;
                WindowManager.LayoutParams attributes = (activity == null || (window = activity.getWindow()) == null) ? null : window.getAttributes();
                if (attributes != null) {
                    token = attributes.token;
                }
                // Without a live activity and a window token there is nothing to register, and
                // since the listener is already removed, no later attach will retry.
                if (activity == null || token == null) {
                    return;
                }
                ((SidecarCompat) this.target).onWindowLayoutChangeListenerAdded(token, activity);
                return;
            default:
                // Kind 1 builds a draw listener from A_2, which wraps this listener, and B_2 on
                // the target view, installs it on the view tree observer, and then detaches
                // itself.
                A_2 drawAction = new A_2(0, this);
                View targetView = (View) this.target;
                B_2 drawListener = new B_2(targetView, drawAction);
                targetView.getViewTreeObserver().addOnDrawListener(drawListener);
                targetView.removeOnAttachStateChangeListener(this);
                return;
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                return;
            default:
                return;
        }
    }

    /**
     * WeakReference means this listener does not keep the activity reachable while it waits on the
     * decor view.
     */
    public AttachStateListener(SidecarCompat sidecarCompat, Activity activity) {
        this.kind = 0;
        Intrinsics.checkNotNullParameter(sidecarCompat, "sidecarCompat");
        this.target = sidecarCompat;
        this.owner = new WeakReference(activity);
    }
}
