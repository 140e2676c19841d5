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

    static final class Layouts extends ArrayList<Object> implements Y.i_2 {
        @Override
        public void accept(Object layout) {
            add(layout);
        }
    }

    @Test
    public void withNoSidecarOrNoActivityTheCallbackGetsAnEmptyLayoutAtOnce() {
        Layouts layouts = new Layouts();
        new WindowLayoutTracker(null).b(Robolectric.buildActivity(Activity.class).get(), new L.d_2(), layouts);
        tracker.b(Robolectric.buildActivity(Activity.class).get().getApplication(), new L.d_2(), layouts);
        assertEquals(2, layouts.size());
        assertSame(EmptyList.INSTANCE, ((Y.k_2) layouts.get(0)).displayFeatures);
        assertSame(EmptyList.INSTANCE, ((Y.k_2) layouts.get(1)).displayFeatures);
    }

    @Test
    public void aRegisteredActivityGetsItsLayoutReplayedAndIsForgottenWithItsLastCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Layouts first = new Layouts();
        Layouts second = new Layouts();
        tracker.b(activity, new L.d_2(), first);
        assertEquals(1, first.size());
        assertTrue(sidecar.windows.containsKey(activity));
        tracker.b(activity, new L.d_2(), second);
        assertEquals(first, second);

        tracker.a(first);
        assertTrue(sidecar.windows.containsKey(activity));
        tracker.a(second);
        assertFalse(sidecar.windows.containsKey(activity));
    }

    @Test
    public void removingACallbackWaitsForTheLockThatRegisteringHolds() throws InterruptedException {
        Thread remover = new Thread(() -> tracker.a(new Layouts()));
        WindowLayoutTracker.lock.lock();
        try {
            remover.start();
            remover.join(300);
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
        tracker.b(controller.get(), new L.d_2(), layouts);
        assertTrue(layouts.isEmpty());
        controller.start().resume().visible();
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
        assertEquals(0, owner.drawn);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        view.getViewTreeObserver().dispatchOnDraw();
        assertEquals(1, owner.drawn);
    }
}
