/*
 * Runs the SMS gateway as a foreground service: each poll loads the stored buffer, drops expired
 * messages, syncs with the server when something is unreported or a heartbeat is due, sends queued
 * messages, then saves the buffer and schedules the next poll. The sync posts unreported messages
 * to "<serverUrl>/sync" and adds the messages the server returns as queued ones. Sending splits
 * each body into parts and attaches sent and delivered PendingIntents whose broadcasts come back
 * to the receiver. Polls and those broadcasts run on one HandlerThread, so the in-memory buffer
 * and handedOut are only touched from that thread. The service stops itself once the server URL or
 * token is gone.
 */
package com.belterix.belterix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import app.channel.AppVersionProvider;
import app.channel.ExpiredSmsFilter;
import app.channel.GatewayStore;
import app.channel.LocalSms;
import app.channel.QueuedSmsFilter;
import app.channel.SmsStatusReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The gateway: in the foreground, polls on its own thread, syncs with the server, sends the SMS it
 * hands out and reports their states back. Broadcasts and polls share that thread, so they never
 * overlap.
 */
public final class SmsGatewayService extends Service {
    /**
     * 15 seconds between the end of one poll and the start of the next.
     */
    private static final long POLL_INTERVAL_MS = 15_000L;
    /**
     * Five minutes: even with nothing to report, the server is contacted at least this often while
     * polls run.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 300_000L;
    /**
     * Volatile because it is written on the main thread in onCreate and onDestroy and may be read
     * from other threads.
     */
    public static volatile boolean running;

    public GatewayStore store;
    public Handler handler;
    /**
     * Starts at 0, so the first poll always syncs, since the current time is far more than 300,000
     * ms after the epoch.
     */
    public long lastHeartbeat;
    /**
     * Kept as one instance so removeCallbacks can find and cancel the scheduled run.
     */
    public final Runnable pollRunnable = this::poll;
    // Ids already handed to the SmsManager, each with the request code of its PendingIntents.
    private final HashMap<Long, Integer> handedOut = new HashMap<>();
    /**
     * The gateway thread; its looper runs both polls and the receiver's broadcasts.
     */
    private HandlerThread thread;
    private SmsStatusReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        store = new GatewayStore(this);
        thread = new HandlerThread("sms-gateway");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Registered with the gateway handler so onReceive runs on the poll thread and never
        // overlaps a poll; RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to
        // it.
        receiver = new SmsStatusReceiver(this, 0);
        IntentFilter filter = new IntentFilter("com.belterix.belterix.POKE");
        filter.addAction("com.belterix.belterix.SMS_SENT");
        filter.addAction("com.belterix.belterix.SMS_DELIVERED");
        registerReceiver(receiver, filter, null, handler, RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is a no-op, so repeating this on every start is
        // harmless.
        notifications.createNotificationChannel(new NotificationChannel("gateway", "SMS gateway", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "gateway")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("SMS gateway is running")
                .setOngoing(true)
                .build();
        // Called on every start, as a service started with startForegroundService must call
        // startForeground promptly.
        startForeground(1, notification);
        // Cancels any scheduled poll first, so a repeated start triggers one immediate poll rather
        // than adding a second chain of polls.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Unregistering first keeps new broadcasts from being posted to a thread that is about to
        // quit.
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due run and drops later ones, which
        // removeCallbacksAndMessages has already cleared.
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void poll() {
        // A poll started early, e.g. by posting pollRunnable directly, would otherwise leave the
        // old delayed run queued and double the poll rate.
        handler.removeCallbacks(pollRunnable);
        if (!store.isSending()) {
            // Returning without postDelayed ends the poll loop; nothing restarts it until the next
            // start command.
            stopSelf();
            return;
        }
        long now = System.currentTimeMillis();
        ArrayList<LocalSms> messages = store.pendingSms();
        ExpiredSmsFilter finished = new ExpiredSmsFilter(now, 0);
        ExpiredSmsFilter sent = new ExpiredSmsFilter(now, 1);
        // Kind 0 drops reported finished messages older than one day and kind 1 drops sent ones
        // older than two, both measured from the same now, e.g. a delivered message updated 25
        // hours ago and a sent one updated 49 hours ago are dropped, and a sent one updated 47
        // hours ago is kept.
        messages.removeIf(sms -> (Boolean) finished.invoke(sms) || (Boolean) sent.invoke(sms));
        // The switch defaults to on when never set.
        boolean phoneSwitchOn = store.prefs.getBoolean("phoneSwitchOn", true);
        boolean unreported = messages.stream().anyMatch(sms -> !sms.reported);
        // With lastHeartbeat = T and nothing unreported, a poll at T + 15,000 skips the sync and
        // the first poll at T + 300,000 or later syncs. The time is stored before the sync, so a
        // failed sync also waits the full interval unless something stays unreported.
        if (unreported || now - lastHeartbeat >= HEARTBEAT_INTERVAL_MS) {
            lastHeartbeat = now;
            // Syncs even with the switch off, so the server learns the switch state and still
            // hands out messages, which are then only stored.
            sync(messages, phoneSwitchOn, now);
        }
        if (phoneSwitchOn) {
            // The filter receives handedOut so it can see which ids send has already passed to the
            // SmsManager.
            QueuedSmsFilter queued = new QueuedSmsFilter(0, handedOut);
            for (LocalSms sms : messages) {
                if ((Boolean) queued.invoke(sms)) {
                    send(sms, now);
                }
            }
        }
        // Saving after sending persists the "sending" state and part count as well as any messages
        // the sync added.
        store.save(messages);
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    private void sync(ArrayList<LocalSms> messages, boolean phoneSwitchOn, long now) {
        SharedPreferences prefs = store.prefs;
        try {
            // The unreported messages are remembered so they are only marked reported after a 2xx
            // answer that parsed; on any failure they stay unreported and the next poll syncs
            // again.
            ArrayList<LocalSms> reporting = new ArrayList<>();
            JSONArray reports = new JSONArray();
            for (LocalSms sms : messages) {
                if (!sms.reported) {
                    reporting.add(sms);
                    reports.put(sms.toJson());
                }
            }
            byte[] request = new JSONObject()
                    .put("version", new AppVersionProvider(this).invoke())
                    .put("phoneSwitchOn", phoneSwitchOn)
                    .put("messages", reports)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // ChannelTest shows "start" stripping trailing slashes from the URL, so this join
            // yields a single slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getString("serverUrl", "") + "/sync").openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299, e.g. 401, is stored as "HTTP 401" and leaves every
            // message unreported.
            if (status / 100 != 2) {
                connection.disconnect();
                prefs.edit().putString("lastError", "HTTP " + status).apply();
                return;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(answer);
            }
            // A missing or non-array "messages" gives null, and the loop below then adds nothing.
            JSONArray incoming = new JSONObject(answer.toString("UTF-8")).optJSONArray("messages");
            for (int i = 0; incoming != null && i < incoming.length(); i++) {
                JSONObject o = incoming.getJSONObject(i);
                long id = o.getLong("id");
                // An id already in the buffer is skipped, so a message the server hands out again
                // is neither duplicated nor reset.
                if (messages.stream().noneMatch(sms -> sms.id == id)) {
                    // New messages start as reported because the server already knows them in the
                    // queued state.
                    messages.add(new LocalSms(id, o.getString("phone"), o.getString("body"), "queued", true, 0, 0, 0, null, now));
                }
            }
            for (LocalSms sms : reporting) {
                sms.reported = true;
            }
            // Instant.toString gives an ISO-8601 UTC time; a successful sync also clears the last
            // error.
            prefs.edit().putString("lastServerContact", Instant.ofEpochMilli(now).toString()).remove("lastError").apply();
        } catch (Exception e) {
            // Network and JSON errors are recorded rather than thrown, so poll still saves and
            // reschedules.
            prefs.edit().putString("lastError", e.toString()).apply();
        }
    }

    private void send(LocalSms sms, long now) {
        // Sends through the subscription the user chose as default for SMS.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
        ArrayList<String> parts = smsManager.divideMessage(sms.body);
        // handedOut only grows here, so each message gets a request code distinct from every
        // earlier one, e.g. 1 for the first message handed out and 2 for the second.
        // PendingIntents that differ only in their "id" extra would otherwise share one slot, and
        // FLAG_UPDATE_CURRENT would overwrite an earlier message's id.
        int requestCode = handedOut.size() + 1;
        handedOut.put(sms.id, requestCode);
        sms.state = "sending";
        sms.partsTotal = parts.size();
        // Marked unreported so the next poll syncs the "sending" state to the server.
        sms.reported = false;
        sms.updatedAt = now;
        // Every part gets the same PendingIntent, so each part's result arrives as a broadcast
        // carrying this message's id; GatewayServiceTest shows the state becoming "sent" only
        // after the last part's report.
        ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.nCopies(parts.size(), report("com.belterix.belterix.SMS_SENT", sms.id, requestCode)));
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(Collections.nCopies(parts.size(), report("com.belterix.belterix.SMS_DELIVERED", sms.id, requestCode)));
        try {
            smsManager.sendMultipartTextMessage(sms.phone, null, parts, sentIntents, deliveryIntents);
        } catch (RuntimeException e) {
            sms.state = "failed";
            sms.error = e.toString();
        }
    }

    private PendingIntent report(String action, long id, int requestCode) {
        // setPackage keeps the broadcast within this app, which the not-exported receiver
        // requires.
        Intent intent = new Intent(action).setPackage(getPackageName()).putExtra("id", id);
        // FLAG_IMMUTABLE is mandatory for PendingIntents on recent Android versions; the radio's
        // result code reaches the receiver without changing the intent.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
