/*
 * Receives broadcasts for the SMS gateway service, or closes a web view, depending on kind. For
 * the service, a POKE action restarts the poll loop at once. Sent and delivered reports with an id
 * extra load the pending list, update the matching LocalSms's counters, state and timestamp, save
 * the whole list back and post the poll runnable so changes are reported. Kind 1 only handles the
 * web view close action. The service's store and handler must be set before any broadcast arrives,
 * or the uninitialized-property check throws.
 */
package app.channel;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;

import com.belterix.belterix.SmsGatewayService;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class SmsStatusReceiver extends BroadcastReceiver {
    /**
     * 0 means owner is the SmsGatewayService; any other value means owner is a WebViewActivity.
     */
    public final int kind;
    public final ContextWrapper owner;


    public SmsStatusReceiver(ContextWrapper contextWrapper, int kind) {
        this.kind = kind;
        this.owner = contextWrapper;
    }


    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Object obj;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // lastHeartbeat is reset to 0 and pending polls are removed before one is posted,
                // so a poke runs an immediate poll without queuing a second copy.
                if (Intrinsics.areEqual(intent.getAction(), "com.belterix.belterix.POKE")) {
                    SmsGatewayService smsGatewayService = (SmsGatewayService) this.owner;
                    smsGatewayService.lastHeartbeat = 0L;
                    Handler handler = smsGatewayService.handler;
                    if (handler == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("handler");
                        handler = null;
                    }
                    Runnable pollRunnable = smsGatewayService.pollRunnable;
                    handler.removeCallbacks(pollRunnable);
                    Handler handler2 = smsGatewayService.handler;
                    if (handler2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("handler");
                        handler2 = null;
                    }
                    handler2.post(pollRunnable);
                    return;
                }
                // A missing id extra yields -1, so broadcasts without one are ignored after the
                // POKE check.
                long longExtra = intent.getLongExtra("id", -1L);
                if (longExtra >= 0) {
                    SmsGatewayService smsGatewayService2 = (SmsGatewayService) this.owner;
                    GatewayStore store = smsGatewayService2.store;
                    if (store == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        store = null;
                    }
                    // The whole list is loaded, the matching entry is changed in place, and the
                    // same list is written back with save. The edit must be made on an object from
                    // this list.
                    ArrayList messages = store.pendingSms();
                    Iterator it = messages.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            obj = null;
                            break;
                        }
                        obj = it.next();
                        if (((LocalSms) obj).id == longExtra) {
                            break;
                        }
                    }
                    LocalSms localSms = (LocalSms) obj;
                    // An id no longer in the pending list, such as one already cleaned up, is
                    // dropped without saving.
                    if (localSms == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action != null) {
                        // Actions are matched by hash code and then confirmed with equals; any
                        // other action leaves the message unchanged, but updatedAt is still
                        // refreshed and the list saved below.
                        int hashCode = action.hashCode();
                        if (hashCode != -2135627631) {
                            if (hashCode == 1106192203 && action.equals("com.belterix.belterix.SMS_SENT")) {
                                // One report arrives per part: with
                                // partsTotal 3, the third successful report moves sending to sent.
                                // A later state is never downgraded.
                                if (getResultCode() == Activity.RESULT_OK) {
                                    // Counts sent parts; the message is sent once all parts are.
                                    if (++localSms.partsSent >= localSms.partsTotal && Intrinsics.areEqual(localSms.state, "sending")) {
                                        localSms.state = "sent";
                                        localSms.reported = false;
                                    }
                                } else {
                                    // A single failed part fails the whole message, whatever its
                                    // current state, and records the platform result code in
                                    // error.
                                    localSms.state = "failed";
                                    localSms.error = "send error " + getResultCode();
                                    localSms.reported = false;
                                }
                            }
                        } else if (action.equals("com.belterix.belterix.SMS_DELIVERED") && ++localSms.partsDelivered >= localSms.partsTotal
                                && (Intrinsics.areEqual(localSms.state, "sent") || Intrinsics.areEqual(localSms.state, "sending"))) {
                            localSms.state = "delivered";
                            localSms.reported = false;
                        }
                    }
                    // The timestamp changes on every handled report, even one that changed no
                    // state, which pushes back expiry for that message.
                    localSms.updatedAt = System.currentTimeMillis();
                    GatewayStore store2 = smsGatewayService2.store;
                    if (store2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        store2 = null;
                    }
                    // The whole list that was loaded is written back, including the entry just
                    // edited in place.
                    store2.save(messages);
                    Handler handler3 = smsGatewayService2.handler;
                    if (handler3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("handler");
                        handler3 = null;
                    }
                    // Posting the poll runnable lets the service send the updated states, now
                    // unreported, without waiting for the next scheduled poll.
                    handler3.post(smsGatewayService2.pollRunnable);
                    return;
                }
                return;
            default:
                // Kind 1 only closes its WebViewActivity on the exact action string "close
                // action"; every other broadcast is ignored.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.owner).finish();
                    return;
                }
                return;
        }
    }
}
