package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import app.channel.SmsStatusReceiver;

/** Stand-in for url_launcher's web view activity: closes when it receives "close action". */
public class WebViewActivity extends Activity {
    private final SmsStatusReceiver closeReceiver = new SmsStatusReceiver(this, 1);

    /**
     * Unlike url_launcher's activity, this stub loads no web view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(closeReceiver, new IntentFilter("close action"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
