package app.channel;

import android.content.Context;
import android.content.Intent;

import com.belterix.belterix.SmsGatewayService;

/** Starts the gateway service, or wakes the running one. */
public final class ServiceLauncher {
    public static void start(Context context) {
        context.startForegroundService(new Intent(context, SmsGatewayService.class));
    }

    /** Makes the running service poll at once, with a heartbeat sync. */
    public static void poke(Context context) {
        context.sendBroadcast(new Intent("com.belterix.belterix.POKE").setPackage(context.getPackageName()));
    }
}
