/*
 * Exercises each command of the "com.belterix.belterix/gateway" method channel by sending method
 * calls through the engine's DartExecutor, as Dart would, to the MainActivity built before each
 * test. The tests check the answers and their side effects: stored preferences, started and
 * stopped services, POKE broadcasts and permission requests. The preferences file read here is the
 * same one GatewayStore and the service use.
 */
package com.belterix.belterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

/** The channel commands, sent as the Dart side sends them to the handler that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name as GatewayStore, so tests can seed and inspect the gateway's state directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE);
    private MainActivity activity;

    /** Records a channel answer. */
    static final class Answer implements MethodChannel.Result {
        /**
         * "(none)" marks that no answer has come yet, which a null success could not show.
         */
        Object value = "(none)";
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Before
    public void launch() {
        // setup() creates, starts and resumes the activity, so its engine and channel handler
        // exist before each call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Answer call(String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        // The answer is read right after send returns, so these tests rely on the call being
        // handled before send returns.
        activity.engine.getDartExecutor().send("com.belterix.belterix/gateway", new MethodCall(method, arguments), answer);
        return answer;
    }

    private boolean poked() {
        // Scans every broadcast recorded since the last clear for a POKE action.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.belterix.belterix.POKE".equals(i.getAction()));
    }

    @Test
    public void requestPermissionsAsksForMissingOnesAndAnswersFromTheResult() {
        Answer asked = call("requestPermissions", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 4711, and the channel answer waits until
        // onRequestPermissionsResult.
        assertEquals(4711, request.requestCode);
        assertEquals("(none)", asked.value);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The empty grant array shows the answer comes from checking the granted permissions again
        // rather than from the grant results.
        activity.onRequestPermissionsResult(4711, request.requestedPermissions, new int[0]);
        assertEquals(true, asked.value);
        assertNull(activity.pendingCallback);

        // With all permissions granted the call answers true at once and makes no new request, so
        // the last request is still the same object.
        assertEquals(true, call("requestPermissions", null).value);
        assertTrue(request == shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deviceNameLeavesOutAManufacturerThatTheModelStartsWith() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        // "samsung" is capitalized and put before a model that doesn't start with it.
        assertEquals("Samsung SM-G991B", call("deviceName", null).value);
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel 8");
        // The model already starts with the manufacturer, ignoring case, so only the model is
        // returned.
        assertEquals("google Pixel 8", call("deviceName", null).value);
    }

    @Test
    public void androidIdIsNullWhenBlank() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("androidId", null).value);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        // An id that is only whitespace counts as blank and answers null.
        assertNull(call("androidId", null).value);
    }

    @Test
    public void startStoresTheConfigAndStartsTheServiceAndStopUndoesBoth() {
        assertNull(call("start", Map.of("serverUrl", "https://gw.example/api//", "token", "t0k")).value);
        // Trailing slashes are stripped, "api//" becoming "api".
        assertEquals("https://gw.example/api", prefs.getString("serverUrl", null));
        assertEquals("t0k", prefs.getString("token", null));
        assertEquals(SmsGatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertNull(call("stop", null).value);
        // stop removes both keys, which also makes GatewayStore.isSending false.
        assertFalse(prefs.contains("serverUrl") || prefs.contains("token"));
        assertEquals(SmsGatewayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void checkNowAndSetPhoneSwitchPokeOnlyWhenConfigured() {
        call("checkNow", null);
        // The switch is stored even before configuration; only the poke depends on the URL and
        // token.
        call("setPhoneSwitch", Map.of("on", false));
        assertFalse(prefs.getBoolean("phoneSwitchOn", true));
        assertFalse(poked());

        prefs.edit().putString("serverUrl", "http://gw").putString("token", "t").apply();
        call("checkNow", null);
        assertTrue(poked());
        // Clearing the recorded broadcasts lets the second check see only the poke from
        // setPhoneSwitch.
        shadowOf(app).clearBroadcastIntents();
        call("setPhoneSwitch", Map.of("on", true));
        assertTrue(prefs.getBoolean("phoneSwitchOn", false));
        assertTrue(poked());
    }

    @Test
    public void statusCountsWhatIsStillToSendOrReport() {
        prefs.edit().putString("lastError", "HTTP 401").putString("messages", "[{\"id\":1,\"state\":\"queued\",\"reported\":true},"
                + "{\"id\":2,\"state\":\"delivered\",\"reported\":false},{\"id\":3,\"state\":\"delivered\",\"reported\":true}]").apply();
        Map<?, ?> status = (Map<?, ?>) call("status", null).value;
        // Two entries count: the queued one, and the delivered one that is still unreported; the
        // reported delivered one does not.
        assertEquals(2, status.get("localQueue"));
        // The service was never created in this test, so running is false.
        assertEquals(false, status.get("running"));
        assertEquals(true, status.get("phoneSwitchOn"));
        // Robolectric reports the app as not exempt from battery optimizations, hence restricted.
        assertEquals(true, status.get("batteryRestricted"));
        assertEquals("HTTP 401", status.get("lastError"));
        // lastServerContact was never written, so it comes back null.
        assertNull(status.get("lastServerContact"));
    }

    @Test
    public void requestBatteryExemptionOpensTheSettings() {
        assertNull(call("requestBatteryExemption", null).value);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // Any method name the handler doesn't know ends in notImplemented.
        assertTrue(call("reboot", null).notImplemented);
    }
}
