/*
 * Runs the gateway app through one scripted session and prints each step rather than asserting
 * anything. A loopback gateway server opens first and holds the first SMS. The activity is then
 * built, and its channel calls are made in the order a Dart side would make them. The service is
 * started by hand from the intent the app asked for. radio() answers each SMS the service gave to
 * SmsManager, and settle() must follow every step, because queued work on both loopers runs only
 * when they are idled.
 */
package com.belterix.belterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import gateway.GatewayServer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Map;

/**
 * The app's start (README's run command; the test command leaves it out): Robolectric hosts the app,
 * this class plays the Dart side on the gateway channel and the system around it, and the stand-in
 * gateway server hands out SMS and prints what the phone reports.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private SmsGatewayService service;

    private void call(String method, Map<String, Object> arguments) {
        activity.engine.getDartExecutor().send("com.belterix.belterix/gateway", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("channel " + method + " -> " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println("channel " + method + " -> not implemented");
            }
        });
        // Runs whatever the handler posted before the next call is made.
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The service's handler looper is idled only once the service has been created and
        // SmsGatewayService.running is true; otherwise only the main looper runs.
        if (service != null && SmsGatewayService.running) {
            shadowOf(service.handler.getLooper()).idle();
        }
    }

    /** The radio sends the SMS that the phone handed to SmsManager and reports each part sent, then delivered. */
    private void radio() throws Exception {
        // Only the last multipart send is read, so each call covers one SMS; each of the two runs
        // below queues a single message first.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SubscriptionManager.getDefaultSmsSubscriptionId())).getLastSentMultipartTextMessageParams();
        System.out.println("phone sent SMS to " + sms.getDestinationAddress() + " in " + sms.getParts().size() + " part(s): " + sms.getParts());
        // Every sent report is fired before any delivery report, each followed by settle(), so the
        // app handles one report before the next arrives.
        for (PendingIntent sent : sms.getSentIntents()) {
            sent.send(app, Activity.RESULT_OK, null);
            settle();
        }
        for (PendingIntent delivered : sms.getDeliveryIntents()) {
            delivered.send(app, Activity.RESULT_OK, null);
            settle();
        }
    }

    @Test
    public void start() throws Exception {
        // try-with-resources stops the HTTP server even when a step throws.
        try (GatewayServer server = new GatewayServer("demo-token")) {
            // The body is 24 characters repeated 8 times, 192 in all, longer than a single
            // 160-character GSM SMS.
            server.queue(101, "+15550123", "Hello from the gateway. ".repeat(8));
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            call("requestPermissions", null);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Robolectric does not answer a permission request on its own, so the permissions are
            // granted on the shadow and the result is passed in by hand.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every permission reads as granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            call("deviceName", null);
            call("androidId", null);
            // The token must match the server's, or each sync gets 401.
            call("start", Map.of("serverUrl", server.url() + "/", "token", "demo-token"));

            // The app only asks for the service to start and Robolectric does not run it, so the
            // recorded intent is used to build and start it here.
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<SmsGatewayService> controller = Robolectric.buildService(SmsGatewayService.class, started).create();
            service = controller.get();
            controller.startCommand(0, 1);
            settle();
            radio();

            // Queued after the first sync, so only the sync that checkNow triggers can fetch it,
            // and the server hands it out only if that sync reports the phone switch on.
            server.queue(102, "+15550124", "Your code is 4711");
            call("checkNow", null);
            radio();
            call("status", null);
            // With the switch off, the server hands no messages to later syncs.
            call("setPhoneSwitch", Map.of("on", false));
            call("stop", null);
            System.out.println("service stop asked: " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
            // stop is only recorded as a stop request by Robolectric, so the service is destroyed
            // through its controller.
            controller.destroy();

            // Prints whether the boot broadcast leads the app to start the service again.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            settle();
            System.out.println("after boot, service started again: " + (shadowOf(app).getNextStartedService() != null));
        }
    }
}
