/*
 * Checks how WindowLayoutTracker hands window layouts to callbacks and registers activities with a
 * SidecarCompat, and how AttachStateListener reacts to draws. Each test gets a fresh sidecar and
 * tracker, but the tracker's lock is static and therefore shared. Callbacks run on Runnable::run,
 * so layouts are delivered inline and can be asserted right after a call.
 */
package app.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;

import io.flutter.plugin.platform.n_2;

import kotlin.collections.EmptyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** WindowLayoutTracker with the device's sidecar, and both kinds of AttachStateListener. */
@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTrackerTest {
    private final SidecarCompat sidecar = new SidecarCompat();
    private final WindowLayoutTracker tracker = new WindowLayoutTracker(sidecar);

    /**
     * Collects every layout it is given, in order.
     */
    static final class Layouts extends ArrayList<Object> implements Consumer {
        @Override
        public void accept(Object layout) {
            add(layout);
        }
    }

    @Test
    public void withNoSidecarOrNoActivityTheCallbackGetsAnEmptyLayoutAtOnce() {
        Layouts layouts = new Layouts();
        // Without a sidecar, or with a context that isn't an Activity (here the Application), the
        // callback is answered at once.
        new WindowLayoutTracker(null).registerLayoutChangeCallback(Robolectric.buildActivity(Activity.class).get(), Runnable::run, layouts);
        tracker.registerLayoutChangeCallback(Robolectric.buildActivity(Activity.class).get().getApplication(), Runnable::run, layouts);
        assertEquals(2, layouts.size());
        // Both answers use the shared EmptyList instance as their display features.
        assertSame(EmptyList.INSTANCE, ((WindowLayoutInfo) layouts.get(0)).displayFeatures);
        assertSame(EmptyList.INSTANCE, ((WindowLayoutInfo) layouts.get(1)).displayFeatures);
    }

    @Test
    public void aRegisteredActivityGetsItsLayoutReplayedAndIsForgottenWithItsLastCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Layouts first = new Layouts();
        Layouts second = new Layouts();
        tracker.registerLayoutChangeCallback(activity, Runnable::run, first);
        // Registering an attached activity replays its current layout at once and registers the
        // activity with the sidecar.
        assertEquals(1, first.size());
        assertTrue(sidecar.windows.containsKey(activity));
        tracker.registerLayoutChangeCallback(activity, Runnable::run, second);
        // A second callback for the same activity receives the same layouts the first did.
        assertEquals(first, second);

        tracker.unregisterLayoutChangeCallback(first);
        // The activity stays registered with the sidecar until its last callback is removed.
        assertTrue(sidecar.windows.containsKey(activity));
        tracker.unregisterLayoutChangeCallback(second);
        assertFalse(sidecar.windows.containsKey(activity));
    }

    @Test
    public void removingACallbackWaitsForTheLockThatRegisteringHolds() throws InterruptedException {
        Thread remover = new Thread(() -> tracker.unregisterLayoutChangeCallback(new Layouts()));
        // The lock is static, so holding it here blocks the unregistering thread of this test's
        // tracker.
        WindowLayoutTracker.lock.lock();
        try {
            remover.start();
            remover.join(300);
            // Still alive after 300 ms, so the remover is waiting on the lock; after unlocking,
            // the final join lets it finish.
            assertTrue(remover.isAlive());
        } finally {
            WindowLayoutTracker.lock.unlock();
        }
        remover.join();
    }

    @Test
    public void registeringBeforeTheWindowIsAttachedWaitsForTheAttach() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Layouts layouts = new Layouts();
        tracker.registerLayoutChangeCallback(controller.get(), Runnable::run, layouts);
        // The activity is only created, its window not yet attached, so no layout is delivered
        // yet.
        assertTrue(layouts.isEmpty());
        controller.start().resume().visible();
        // Attaching happens during start, resume and visible, and the deferred registration runs
        // once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layouts.size());
        assertTrue(sidecar.windows.containsKey(controller.get()));
    }

    @Test
    public void drawListenerTellsTheOwnerOnceAfterTheFirstDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        n_2 owner = new n_2();
        view.addOnAttachStateChangeListener(new AttachStateListener(view, owner));
        view.getViewTreeObserver().dispatchOnDraw();
        // A draw before the view is attached must not reach the owner.
        assertEquals(0, owner.drawn);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        view.getViewTreeObserver().dispatchOnDraw();
        // After attaching, the first draw reaches the owner and the later draw does not, so drawn
        // ends at 1.
        assertEquals(1, owner.drawn);
    }
}
