/*
 * Runs SmsGatewayService under Robolectric against a local GatewayServer that queues messages and
 * records every sync body it accepts. Each test configures the server URL and token, starts the
 * service, then idles the main and gateway loopers so the poll and any broadcasts run to
 * completion. SMS results are simulated by sending the PendingIntents the shadow SmsManager
 * captured, with a chosen result code. The final test checks that a boot broadcast restarts the
 * service only when URL and token are set.
 */
package com.belterix.belterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import app.channel.GatewayStore;
import app.channel.LocalSms;

import gateway.GatewayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The gateway's poll against the stand-in server, the SMS reports, the poke and the boot restart. */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
    /**
     * 42 characters repeated 5 times, 210 in all, which exceeds one SMS and is split into two
     * parts.
     */
    private static final String LONG_BODY = "Your parcel 4711 is waiting at the depot. ".repeat(5);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same preferences file as the service, so tests seed and read its buffer directly.
     */
    private final GatewayStore store = new GatewayStore(app);
    private GatewayServer server;
    private SmsGatewayService service;

    @Before
    public void configure() throws Exception {
        server = new GatewayServer("s3cret");
        // The token matches the server's, so syncs are accepted unless a test changes it.
        store.prefs.edit().putString("serverUrl", server.url()).putString("token", "s3cret").apply();
    }

    @After
    public void close() {
        server.close();
    }

    private void startService() {
        // create then startCommand posts the first poll to the gateway thread; settle runs it.
        service = Robolectric.buildService(SmsGatewayService.class).create().startCommand(0, 1).get();
        settle();
    }

    private void settle() {
        // The main looper is idled first so broadcasts and service callbacks queued there are
        // dispatched before the gateway thread's work runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.handler.getLooper()).idle();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        settle();
    }

    private ShadowSmsManager.TextMultipartParams lastSent() {
        // Reads the shadow of the same SmsManager the service sends through, for the default SMS
        // subscription.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId()))
                .getLastSentMultipartTextMessageParams();
    }

    private void report(PendingIntent intent, int resultCode) throws Exception {
        // Sending the PendingIntent with a result code stands in for the radio reporting one
        // part's result.
        intent.send(app, resultCode, null);
        settle();
    }

    private LocalSms stored(long id) {
        return store.pendingSms().stream().filter(sms -> sms.id == id).findFirst().orElse(null);
    }

    private JSONObject lastReport() throws Exception {
        // Takes the first message of the latest accepted sync, which assumes only one message was
        // unreported at that time.
        JSONObject sync = server.syncs.get(server.syncs.size() - 1);
        return sync.getJSONArray("messages").getJSONObject(0);
    }

    @Test
    public void pollFetchesSendsInPartsAndReportsEachState() throws Exception {
        server.queue(7, "+15550100", LONG_BODY);
        startService();
        ShadowSmsManager.TextMultipartParams sent = lastSent();
        assertEquals("+15550100", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(LONG_BODY, String.join("", sent.getParts()));
        // The first sync carries the app's version string.
        assertEquals("1.0.0", server.syncs.get(0).getString("version"));
        assertEquals("sending", stored(7).state);

        report(sent.getSentIntents().get(0), Activity.RESULT_OK);
        // After one of two parts reports sent, the message is still "sending".
        assertEquals("sending", stored(7).state);
        report(sent.getSentIntents().get(1), Activity.RESULT_OK);
        assertEquals("sent", lastReport().getString("state"));
        report(sent.getDeliveryIntents().get(0), Activity.RESULT_OK);
        report(sent.getDeliveryIntents().get(1), Activity.RESULT_OK);
        assertEquals("delivered", lastReport().getString("state"));
        // Both delivery reports are counted before "delivered" is reported.
        assertEquals(2, lastReport().getInt("partsDelivered"));
        assertTrue(stored(7).reported);
        assertNull(store.prefs.getString("lastError", null));
        assertTrue(store.prefs.contains("lastServerContact"));
    }

    @Test
    public void aFailedPartFailsTheMessageAndAnUnknownIdChangesNothing() throws Exception {
        server.queue(8, "+15550101", "Hi");
        startService();
        report(lastSent().getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("failed", lastReport().getString("state"));
        // RESULT_ERROR_GENERIC_FAILURE is 1, which appears in the stored error text.
        assertEquals("send error 1", stored(8).error);

        String before = store.prefs.getString("messages", null);
        app.sendBroadcast(new Intent("com.belterix.belterix.SMS_DELIVERED").setPackage(app.getPackageName()).putExtra("id", 99L));
        settle();
        // A report for an id the buffer doesn't hold leaves the stored JSON unchanged.
        assertEquals(before, store.prefs.getString("messages", null));
    }

    @Test
    public void pollSyncsOnlyWhenSomethingIsUnreportedOrPokedAndStopsWhenUnconfigured() {
        startService();
        // The first poll syncs because its heartbeat is due.
        assertEquals(1, server.syncs.size());
        service.handler.post(service.pollRunnable);
        settle();
        // A direct poll within the heartbeat interval with nothing unreported makes no sync.
        assertEquals(1, server.syncs.size());
        broadcast("com.belterix.belterix.POKE");
        // A poke forces a sync even though nothing is unreported.
        assertEquals(2, server.syncs.size());

        store.prefs.edit().remove("token").apply();
        broadcast("com.belterix.belterix.POKE");
        // With the token removed, the next poll stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pollDropsExpiredMessages() {
        long now = System.currentTimeMillis();
        // Ages of 25, 49 and 47 hours: the first exceeds the one-day limit for finished messages,
        // the second the two-day limit for sent ones, and the third is still inside it.
        store.save(java.util.List.of(
                new LocalSms(1, "+1", "a", "delivered", true, 1, 1, 1, null, now - 25 * 3600_000L),
                new LocalSms(2, "+1", "b", "sent", true, 1, 1, 0, null, now - 49 * 3600_000L),
                new LocalSms(3, "+1", "c", "sent", true, 1, 1, 0, null, now - 47 * 3600_000L)));
        startService();
        assertEquals(1, store.pendingSms().size());
        assertEquals(3, store.pendingSms().get(0).id);
    }

    @Test
    public void aWrongTokenLeavesLastError() {
        store.prefs.edit().putString("token", "guess").apply();
        startService();
        assertEquals("HTTP 401", store.prefs.getString("lastError", null));
        // The server records no rejected sync, so the list stays empty while lastError holds the
        // status.
        assertTrue(server.syncs.isEmpty());
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenConfigured() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so the later null check sees only
        // the second boot.
        assertEquals(SmsGatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // An empty token counts as unconfigured, the same as a missing one.
        store.prefs.edit().putString("token", "").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
