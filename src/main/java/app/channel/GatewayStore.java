/*
 * Loads and saves the gateway's SMS buffer as one JSON array under the "messages" key, and tells
 * whether the gateway is configured. Every value lives in one private preferences file, and the
 * service reads other keys such as "phoneSwitchOn" and "lastError" straight from prefs. A read
 * always parses the whole array and a save always replaces it.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The gateway's settings and its local SMS buffer, kept as JSON in the "belterix_gateway" preferences. */
public final class GatewayStore {
    /**
     * Exposed so callers can read and write keys this class has no method for, such as
     * "serverUrl", "token", "lastError" and "lastServerContact".
     */
    public final SharedPreferences prefs;

    public GatewayStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE);
    }

    public final ArrayList<LocalSms> pendingSms() {
        ArrayList<LocalSms> messages = new ArrayList<>();
        try {
            // A missing key reads as "[]", so a fresh install yields an empty list rather than an
            // error.
            JSONArray stored = new JSONArray(prefs.getString("messages", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject o = stored.getJSONObject(i);
                // Only "id" is required; every other field falls back to the opt* default ("" ,
                // false, 0 or 0L) when absent.
                messages.add(new LocalSms(o.getLong("id"), o.optString("phone"), o.optString("body"), o.optString("state"),
                        o.optBoolean("reported"), o.optInt("partsTotal"), o.optInt("partsSent"), o.optInt("partsDelivered"),
                        o.isNull("error") ? null : o.getString("error"), o.optLong("updatedAt")));
            }
        } catch (JSONException e) {
            // A malformed array or an entry without "id" becomes an unchecked exception, so the
            // caller's poll fails instead of working on a partial list.
            throw new IllegalStateException(e);
        }
        return messages;
    }

    public final void save(List<LocalSms> messages) {
        JSONArray stored = new JSONArray();
        for (LocalSms sms : messages) {
            stored.put(sms.toJson());
        }
        // apply() writes in the background, but later reads through the same SharedPreferences
        // already see the new value.
        prefs.edit().putString("messages", stored.toString()).apply();
    }

    /** A server URL and a token are stored. */
    public final boolean isSending() {
        // Both defaults are "", so a missing key counts as not configured just like an empty one.
        return !prefs.getString("serverUrl", "").isEmpty() && !prefs.getString("token", "").isEmpty();
    }
}
