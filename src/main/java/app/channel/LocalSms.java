/*
 * Holds one outgoing SMS as the gateway tracks it: where it goes, its text, its lifecycle state,
 * per-part send and delivery counters, the last error, and when it last changed. Other classes
 * change the mutable fields in place and save the list again. toJson serialises every field for
 * the server, while equals and hashCode give value semantics over all ten fields.
 */
package app.channel;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class LocalSms {
    /**
     * id is the only final field and is how broadcasts and the in-progress map find the message.
     */
    public final long id;
    public String phone;
    public String body;
    /**
     * The state strings compared elsewhere in this document are "queued", "sending", "sent",
     * "delivered" and "failed"; the value is compared by content, so any other spelling matches
     * none of them.
     */
    public String state;
    /**
     * Set back to false on every state change in SmsStatusReceiver; the expiry filters treat a
     * message as removable only once this is true.
     */
    public boolean reported;
    /**
     * The send and delivery counters each move to the next state only once they reach partsTotal.
     * With partsTotal 0, the first report of each kind already counts as complete.
     */
    public int partsTotal;
    public int partsSent;
    public int partsDelivered;
    public String error;
    /**
     * Epoch milliseconds; refreshed on every handled status broadcast and compared with now by
     * ExpiredSmsFilter.
     */
    public long updatedAt;

    public LocalSms(long id, String phone, String body, String state, boolean reported, int partsTotal, int partsSent, int partsDelivered, String error, long updatedAt) {
        this.id = id;
        this.phone = phone;
        this.body = body;
        this.state = state;
        this.reported = reported;
        this.partsTotal = partsTotal;
        this.partsSent = partsSent;
        this.partsDelivered = partsDelivered;
        this.error = error;
        this.updatedAt = updatedAt;
    }


    public final JSONObject toJson() {
        try {
            // Each put returns the same JSONObject, so the chain builds one object with all keys
            // in this order.
            JSONObject put = new JSONObject().put("id", this.id).put("phone", this.phone).put("body", this.body).put("state", this.state).put("reported", this.reported).put("partsTotal", this.partsTotal).put("partsSent", this.partsSent).put("partsDelivered", this.partsDelivered);
            Object error = this.error;
            // A null error is written as JSONObject.NULL, so the "error" key is always present
            // rather than left out.
            JSONObject put2 = put.put("error", error == null ? JSONObject.NULL : error).put("updatedAt", this.updatedAt);
            Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
            return put2;
        } catch (Throwable thrown) {
            // JSONObject.put declares JSONException; it is rethrown unchanged here instead of
            // being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalSms)) {
            return false;
        }
        LocalSms localSms = (LocalSms) other;
        // Every field takes part, so two copies of the same id with different counters or
        // timestamps are not equal.
        if (this.id != localSms.id || !Intrinsics.areEqual(this.phone, localSms.phone) || !Intrinsics.areEqual(this.body, localSms.body) || !Intrinsics.areEqual(this.state, localSms.state) || this.reported != localSms.reported || this.partsTotal != localSms.partsTotal || this.partsSent != localSms.partsSent || this.partsDelivered != localSms.partsDelivered || !Intrinsics.areEqual(this.error, localSms.error) || this.updatedAt != localSms.updatedAt) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // phone, body and state are dereferenced directly, so hashing requires them to be
        // non-null; only error is null-tolerant and contributes 0 when absent.
        int hashCode = ((Long.hashCode(this.id) * 31) + this.phone.hashCode()) * 31;
        int hashCode2 = (((hashCode + this.body.hashCode()) * 31) + this.state.hashCode()) * 31;
        int hashCode3 = (((((((((Boolean.hashCode(this.reported) + hashCode2) * 31) + Integer.hashCode(this.partsTotal)) * 31) + Integer.hashCode(this.partsSent)) * 31) + Integer.hashCode(this.partsDelivered)) * 31) + (this.error == null ? 0 : this.error.hashCode())) * 31;
        return Long.hashCode(this.updatedAt) + hashCode3;
    }

    @Override
    public final String toString() {
        long id = this.id;
        String phone = this.phone;
        String body = this.body;
        String state = this.state;
        boolean reported = this.reported;
        int partsTotal = this.partsTotal;
        int partsSent = this.partsSent;
        int partsDelivered = this.partsDelivered;
        String error = this.error;
        long updatedAt = this.updatedAt;
        // The format lists fields as name=value in declaration order, with a null error printed as
        // "null".
        StringBuilder sb = new StringBuilder("LocalSms(id=");
        sb.append(id);
        sb.append(", phone=");
        sb.append(phone);
        sb.append(", body=");
        sb.append(body);
        sb.append(", state=");
        sb.append(state);
        sb.append(", reported=");
        sb.append(reported);
        sb.append(", partsTotal=");
        sb.append(partsTotal);
        sb.append(", partsSent=");
        sb.append(partsSent);
        sb.append(", partsDelivered=");
        sb.append(partsDelivered);
        sb.append(", error=");
        sb.append(error);
        sb.append(", updatedAt=");
        sb.append(updatedAt);
        sb.append(")");
        return sb.toString();
    }

    // Rethrows a checked exception such as JSONException without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
