/*
 * Works as a Function1 in one of two modes chosen by kind. Kind 0 picks out LocalSms entries that
 * are queued and whose id is not a key of the given HashMap, so only these are handed on for
 * sending. Any other kind wraps the e value of a d_2 result in an L_2, passes it to the stored
 * function and returns Unit.
 */
package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import x0.L_2;

/**
 * target is a HashMap for kind 0 and a Function1 for any other kind.
 */
public final class QueuedSmsFilter implements Function1 {

    public final int kind;
    public final Object target;

    public QueuedSmsFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object sms) {
        switch (this.kind) {
            case 0: {
                LocalSms localSms = (LocalSms) sms;
                Intrinsics.checkNotNullParameter(localSms, "it");
                boolean matches;
                // Queued messages that are not already in progress.
                if (Intrinsics.areEqual(localSms.state, "queued")) {
                    // The id is boxed to Long before the lookup, so the map's keys must be Long;
                    // keys of another numeric type never match and every queued message would
                    // pass.
                    Long id = localSms.id;
                    matches = !((HashMap) this.target).containsKey(id);
                } else {
                    matches = false;
                }
                return Boolean.valueOf(matches);
            }
            default: {
                z0.d_2 result = (z0.d_2) sms;
                // The callback gets the result's e field wrapped in a new L_2 object, not the d_2
                // itself.
                L_2 wrapped = new L_2(result.e);
                ((Function1) this.target).invoke(wrapped);
                return Unit.INSTANCE;
            }
        }
    }
}
