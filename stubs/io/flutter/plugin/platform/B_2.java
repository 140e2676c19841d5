package io.flutter.plugin.platform;

import android.view.View;
import android.view.ViewTreeObserver;

/** Stand-in for the Flutter engine's draw hook: runs its action on the first draw, then removes itself. */
public final class B_2 implements ViewTreeObserver.OnDrawListener {
    private final View view;
    private final Runnable action;
    private boolean drawn;

    public B_2(View view, Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onDraw() {
        if (drawn) {
            return;
        }
        drawn = true;
        action.run();
        // A draw listener may not be removed while the draw is dispatched.
        view.post(() -> view.getViewTreeObserver().removeOnDrawListener(this));
    }
}
