/*
 * Returns the host app's version name when invoked as a Function0, reading it through the given
 * service's PackageManager for its own package. If the lookup throws or the version name is null,
 * the result is an empty string, so callers always get a non-null String.
 */
package app.channel;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import com.belterix.belterix.SmsGatewayService;

public final class AppVersionProvider implements Function0 {
    public final SmsGatewayService service;

    public AppVersionProvider(SmsGatewayService service) {
        this.service = service;
    }

    @Override
    public final Object invoke() {
        Context context = this.service;
        String versionName = "";
        try {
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
