package app.channel;

import J0.a_2;

import android.content.Context;

import com.belterix.belterix.SmsGatewayService;

public final class AppVersionProvider implements a_2 {
    public final SmsGatewayService service;

    public AppVersionProvider(SmsGatewayService service) {
        this.service = service;
    }

    @Override // J0.a_2
    public final Object h() {
        // The service itself serves as the Context.
        Context context = this.service;
        boolean running = SmsGatewayService.running;
        String versionName = "";
        try {
            // Never returns null: a failed lookup or a missing versionName yields "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                versionName = name;
            }
        } catch (Exception ignored) {
            // Falls back to an empty version name.
        }
        return versionName;
    }
}
