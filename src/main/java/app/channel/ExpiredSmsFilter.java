/*
 * Decides as a Function1 whether a LocalSms has expired, with the branch chosen by kind against a
 * fixed timestamp. Kinds 0 and 1 return a Boolean: finished messages expire after 24 h and sent
 * ones after 48 h, counted from updatedAt and only once reported. Any other kind logs a failure
 * for a d_2 result and returns Unit.
 */
package app.channel;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

public final class ExpiredSmsFilter implements Function1 {
    public final int kind;
    public final long now;


    /**
     * Arguments come in the order (now, kind), the reverse of the field order. For kind 0 and 1,
     * now is the reference time in milliseconds; otherwise it is only printed as the identifier in
     * the log line.
     */
    public ExpiredSmsFilter(long now, int kind) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public final Object invoke(Object sms) {
        boolean matches = false;
        switch (this.kind) {
            case 0: {
                LocalSms localSms = (LocalSms) sms;
                Intrinsics.checkNotNullParameter(localSms, "it");
                // Reported and finished for more than a day.
                if (localSms.reported && (Intrinsics.areEqual(localSms.state, "delivered") || Intrinsics.areEqual(localSms.state, "failed"))) {
                    // 86400000 ms is 24 h, and the test is strict: a message updated exactly 24 h
                    // before now is kept, and one updated a millisecond earlier matches.
                    if (this.now - localSms.updatedAt > 86400000) {
                        matches = true;
                    }
                }
                return Boolean.valueOf(matches);
            }
            case 1: {
                LocalSms localSms = (LocalSms) sms;
                Intrinsics.checkNotNullParameter(localSms, "it");
                // Reported as sent for more than two days.
                if (localSms.reported && Intrinsics.areEqual(localSms.state, "sent")) {
                    // 172800000 ms is 48 h, which gives a sent message twice as long as a finished
                    // one to receive a delivery report before it expires.
                    if (this.now - localSms.updatedAt > 172800000) {
                        matches = true;
                    }
                }
                return Boolean.valueOf(matches);
            }
            default: {
                z0.d_2 result = (z0.d_2) sms;
                // Logs only when result.e is a Result.Failure. It always returns Unit.
                if (result.e instanceof Result.Failure) {
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: " + this.now);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
