package com.belterix.belterix;

import kotlin.jvm.internal.Intrinsics;

import a.a_2;

import h0.e_2;

import q0.k_2;

public final class MainActivity extends e_2 {
    public static final int DEFAULT_FLAG = 0;
    public k_2 pendingCallback;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4711 is handled here. Other codes go only to super.
        if (requestCode != 4711) {
            return;
        }
        // Re-reads the permission state instead of using grantResults, so an empty result array
        // still gives an answer.
        boolean granted = a_2.d(this, "android.permission.SEND_SMS") == 0;
        k_2 callback = this.pendingCallback;
        if (callback != null) {
            callback.c(granted);
        }
        // Cleared so the callback runs at most once per request.
        this.pendingCallback = null;
    }

}
