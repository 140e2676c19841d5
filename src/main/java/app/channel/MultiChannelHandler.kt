/*
 * Serves several Flutter channel roles from one class, chosen by the constructor's kind and
 * target. As a method-call handler it drives the SMS gateway for the Dart side: it asks for
 * permissions, stores or clears the server URL and token in the "belterix_gateway" preferences,
 * starts, pokes or stops the service, and reports status. As a message handler or reply callback
 * it unpacks list-shaped arguments, runs one call, and answers with a list. The preference keys
 * serverUrl, token and phoneSwitchOn form the shared state, and start must have stored both URL
 * and token before checkNow or setPhoneSwitch will poke the service.
 */
package app.channel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belterix.belterix.MainActivity
import com.belterix.belterix.SmsGatewayService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.SslErrorType
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The type of target depends on which entry point runs, and in reply and onMessage also on kind,
 * so a handler built with a target of the wrong type fails with ClassCastException on its first
 * call.
 */
class MultiChannelHandler(
    val kind: Int,
    val target: Any,
) : BasicMessageChannel.Reply<Any?>, BasicMessageChannel.MessageHandler<Any?>, ViewMatcher, MethodChannel.MethodCallHandler {
    /**
     * Target must be an array of View classes; the result is true when the view is an instance of
     * any of them, so an empty array always gives false.
     */
    override fun matchesView(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val candidates = target as Array<Class<out View>>
        return candidates.any { it.isInstance(view) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method call needs the handler's target to be the MainActivity, which also receives
        // the permission result.
        val activity = target as MainActivity

            when (call.method) {
            "requestPermissions" -> {
                // Collects the permissions the gateway uses, adding notifications only on API 33
                // and up, then keeps those not yet granted; on API 30 with SEND_SMS already
                // granted the list is empty and the call answers true at once.
                val needed = buildList {
                    add(Manifest.permission.SEND_SMS)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }

                if (needed.isEmpty()) {
                    result.success(true)
                } else {
                    // The activity keeps the result to answer it when the request comes back.
                    activity.pendingCallback = result
                    // The result is not answered here, so it stays open until the activity hands
                    // back the stored callback.
                    ActivityCompat.requestPermissions(activity, needed.toTypedArray(), 4711)
                }
            }

            // Manufacturer with a capital first letter, left out when the model already starts with it.
            "deviceName" -> {
                val manufacturer = Build.MANUFACTURER
                val brand = if (manufacturer.isNotEmpty()) {
                    // Example: manufacturer "samsung" with model "SM-G991B" gives "Samsung
                    // SM-G991B", while "motorola" with "Motorola edge" gives just "Motorola edge",
                    // because the prefix check ignores case.
                    manufacturer[0].toString().uppercase(Locale.ROOT) + manufacturer.substring(1)
                } else {
                    manufacturer
                }
                val model = Build.MODEL
                result.success(
                    if (!model.startsWith(manufacturer, ignoreCase = true)) "$brand $model" else model,
                )
            }

            "start" -> {
                // Missing arguments are stored as empty strings, which later makes the hasConfig
                // checks in checkNow and setPhoneSwitch false.
                val url = call.argument<String>("serverUrl") ?: ""
                val token = call.argument<String>("token") ?: ""
                // Trailing slashes are trimmed, so a URL ending in "/api//" is stored ending in
                // "/api".
                activity.applicationContext.getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE).edit()
                    .putString("serverUrl", url.trimEnd('/'))
                    .putString("token", token)
                    .apply()
                // apply updates the in-memory preferences at once, so reads through the same
                // preferences after this point already see the new values.
                ServiceLauncher.start(activity)
                result.success(null)
            }

            // Clears the stored server and token before stopping the service.
            "stop" -> {
                activity.applicationContext
                    .getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE)
                    .edit().remove("serverUrl").remove("token").apply()
                // The preferences are cleared first, so checkNow and setPhoneSwitch stop poking
                // the service even before it has finished stopping.
                activity.stopService(Intent(activity, SmsGatewayService::class.java))
                result.success(null)
            }

            "requestBatteryExemption" -> {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Asks only when the app is not yet exempt; the call answers null right away
                // because the user's choice on the settings screen is never awaited.
                if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${activity.packageName}")),
                        )
                    } catch (_: Exception) {
                        // Falls back to the general optimization list when the direct request
                        // screen cannot be started.
                        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }
                result.success(null)
            }

            // Null when the ID is missing, blank or can't be read.
            "androidId" -> result.success(
                try {
                    Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                        ?.takeIf { it.isNotBlank() }
                } catch (_: Exception) {
                    null
                },
            )

            // Only pokes the service once a server and token are stored.
            "checkNow" -> {
                val prefs = activity.applicationContext
                    .getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE)
                // getString defaults to "", so an absent key and a stored empty string both count
                // as missing config.
                val hasConfig = !prefs.getString("serverUrl", "").isNullOrEmpty() &&
                    !prefs.getString("token", "").isNullOrEmpty()
                if (hasConfig) ServiceLauncher.poke(activity)
                result.success(null)
            }

            "status" -> {
                // Builds a snapshot map for the Dart side from the gateway store, the service's
                // static flag and the power manager.
                val store = GatewayStore(activity)
                val pending = store.pendingSms()
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // running needs both the service flag and the store's sending state; phoneSwitchOn
                // defaults to true when never set; an entry in state "sent" that is not yet
                // reported still adds one to localQueue.
                result.success(
                    mapOf(
                        "batteryRestricted" to !powerManager.isIgnoringBatteryOptimizations(activity.packageName),
                        "running" to (SmsGatewayService.running && store.isSending()),
                        "phoneSwitchOn" to store.prefs.getBoolean("phoneSwitchOn", true),
                        // Entries still waiting to be sent or to be reported.
                        "localQueue" to pending
                            .count { buffered -> buffered.state == "queued" || buffered.state == "sending" || !buffered.reported },
                        "lastServerContact" to store.prefs.getString("lastServerContact", null),
                        "lastError" to store.prefs.getString("lastError", null),
                    ),
                )
            }

            "setPhoneSwitch" -> {
                // A call without "on" switches the phone on, matching the default used by status.
                activity.applicationContext
                    .getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE)
                    .edit().putBoolean("phoneSwitchOn", call.argument<Boolean>("on") ?: true)
                    .apply()
                // Re-reads the same preferences and pokes only when both URL and token are
                // non-empty, as checkNow does.
                val prefs = activity.applicationContext
                    .getSharedPreferences("belterix_gateway", Context.MODE_PRIVATE)
                val hasConfig = !prefs.getString("serverUrl", "").isNullOrEmpty() &&
                    !prefs.getString("token", "").isNullOrEmpty()
                if (hasConfig) ServiceLauncher.poke(activity)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Handles the answer to a message this handler sent; its meaning depends on kind.
     */
    override fun reply(reply: Any?) {
        when (kind) {
            2 -> {
                // A null reply or one without a readable "handled" boolean leaves handled false,
                // and a JSON error is logged rather than thrown.
                var handled = false
                if (reply != null) {
                    try {
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((target as MultiChannelHandler).target as h0.w_2).a(handled)
            }

            else -> {
                // For every other kind, target must be a FinalizedInstance, whose identifier
                // appears in the log lines.
                val identifier = (target as FinalizedInstance).identifier
                // A one-entry list is the success shape and logs nothing; a longer list or any
                // non-list reply logs that the strong reference was not removed.
                if (reply is List<*>) {
                    // A list of more than one entry carries an error code, message and details.
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        Result.failure<Unit>(x0.a_2(code, message, details))
                        Log.e("PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    Result.failure<Unit>(
                        x0.a_2(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
        }
    }

    /**
     * Each branch reads its arguments from a list, runs one call, and sends a one-entry list on
     * success; any Throwable is handed to b1.a_2.N and the list it returns is sent instead, so
     * exactly one reply goes out either way.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            6 -> {
                val api = target as x0.h_2
                val args = message as List<*>
                // Argument 0 is the identifier as a Long, and target must be an x0.h_2.
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    (api.a_3.c as x0.c_2).a(identifier, x0.n_2(api))
                    listOf(null)
                } catch (e: Throwable) {
                    b1.a_2.N(e)
                }
                reply.reply(wrapped)
            }

            7 -> {
                val api = target as x0.h_2
                val args = message as List<*>
                val identifier = args[0] as Long
                // Argument 1 is the string value passed on with the api into x0.s_2.
                val value = args[1] as String
                val wrapped: List<Any?> = try {
                    (api.a_3.c as x0.c_2).a(identifier, x0.s_2(value, api))
                    listOf(null)
                } catch (e: Throwable) {
                    b1.a_2.N(e)
                }
                reply.reply(wrapped)
            }

            8 -> {
                val args = message as List<*>
                val error = args[0] as SslError
                val type = args[1] as SslErrorType
                val wrapped: List<Any?> = try {
                    // Maps the Dart-side error type onto SslError's native constants.
                    val nativeType = when (type.ordinal) {
                        0 -> SslError.SSL_DATE_INVALID
                        1 -> SslError.SSL_EXPIRED
                        2 -> SslError.SSL_IDMISMATCH
                        3 -> SslError.SSL_INVALID
                        4 -> SslError.SSL_NOTYETVALID
                        5 -> SslError.SSL_UNTRUSTED
                        6 -> throw IllegalArgumentException("$type doesn't represent a native value.")
                        else -> -1
                    }
                    listOf(error.hasError(nativeType))
                } catch (e: Throwable) {
                    b1.a_2.N(e)
                }
                reply.reply(wrapped)
            }

            else -> {
                val api = target as x0.h_2
                val args = message as List<*>
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    (api.a_3.c as x0.c_2).a(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (e: Throwable) {
                    b1.a_2.N(e)
                }
                reply.reply(wrapped)
            }
        }
    }

}
