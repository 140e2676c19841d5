/*
 * Restarts the SMS gateway service after the device boots or the app is updated, but only once
 * setup has stored a non-empty server URL and token in the "belterix_gateway" preferences. Any
 * other broadcast action, or missing settings, leaves the service stopped.
 */
package com.belterix.belterix;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.channel.ServiceLauncher;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(action, "android.intent.action.MY_PACKAGE_REPLACED")) {
            Context applicationContext = context.getApplicationContext();
            // The application context reads the same private preferences file no matter which
            // context delivered the broadcast.
            SharedPreferences prefs = applicationContext.getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE);
            String serverUrl = prefs.getString("serverUrl", "");
            // getString can return null if the key holds null, so it is normalised to an empty
            // string before the length check.
            if (serverUrl == null) {
                serverUrl = "";
            }
            // The gateway is only restarted once it has been configured.
            if (serverUrl.length() > 0) {
                String token = prefs.getString("token", "");
                if (token == null) {
                    token = "";
                }
                // Both values are required: a URL without a token, or the reverse, does not start
                // the service.
                if (token.length() > 0) {
                    ServiceLauncher.start(context);
                }
            }
        }
    }
}
