/*
 * Hosts the Flutter UI and opens the "com.belterix.belterix/gateway" method channel, whose calls
 * go to MultiChannelHandler. It also closes the SMS permission flow by answering the pending
 * Flutter result with whether SEND_SMS is now granted.
 */
package com.belterix.belterix;

import kotlin.jvm.internal.Intrinsics;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import app.channel.MultiChannelHandler;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Holds the Flutter call waiting for the permission answer; it is answered at most once and
     * cleared after request 4711 completes.
     */
    public MethodChannel.Result pendingCallback;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4711 belongs to the SMS permission flow; other results go to the
        // superclass and nothing else.
        if (requestCode != 4711) {
            return;
        }
        // The current permission state is read again instead of using grantResults, so the answer
        // holds even when the arrays come back empty.
        boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.SEND_SMS")
                == PackageManager.PERMISSION_GRANTED;
        MethodChannel.Result callback = this.pendingCallback;
        if (callback != null) {
            callback.success(granted);
        }
        // Cleared even when already null, so a repeated result for 4711 cannot answer the same
        // Flutter call twice.
        this.pendingCallback = null;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        new MethodChannel(engine.getDartExecutor(), "com.belterix.belterix/gateway").setMethodCallHandler(new MultiChannelHandler(0, this));
    }

}
