/*
 * Tests the handler kinds of MultiChannelHandler and the two filter classes through their public
 * entry points, under Robolectric. Handler messages are run through a helper that captures the
 * reply synchronously, and failure logging is checked by counting log entries under one tag. The
 * last tests pin the expiry limits that the gateway's poll relies on and the JSON form of a null
 * error.
 */
package app.channel;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.TextView;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.urllauncher.WebViewActivity;
import io.flutter.plugins.webviewflutter.SslErrorType;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** The library pieces merged into the channel classes, and the rules that prune the SMS buffer. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The one-element array lets the lambda store the reply; this only works because the handlers
     * answer before onMessage returns.
     */
    private static List<?> message(int kind, Object target, Object message) {
        Object[] answer = new Object[1];
        new MultiChannelHandler(kind, target).onMessage(message, (BasicMessageChannel.Reply<Object>) reply -> answer[0] = reply);
        return (List<?>) answer[0];
    }

    /**
     * Counts every entry logged under this tag since the test started, so later checks compare
     * running totals.
     */
    private static int failuresLogged() {
        return ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size();
    }

    @Test
    public void webViewHandlersKeepNewInstancesAndAnswerErrorsAsLists() {
        x0.h_2 api = new x0.h_2();
        x0.c_2 instances = (x0.c_2) api.a_3.c;
        // Successful creations answer with a one-element list holding null.
        assertEquals(singletonList(null), message(6, api, List.of(1L)));
        assertTrue(instances.instances.get(1L) instanceof x0.n_2);
        assertEquals(singletonList(null), message(7, api, List.of(2L, "index.html")));
        assertEquals("index.html", ((x0.s_2) instances.instances.get(2L)).value);
        assertEquals(singletonList(null), message(11, api, List.of(3L)));
        assertTrue(instances.instances.get(3L) instanceof WebStorage);
        // Reusing identifier 1 must fail: the answer is a three-element error list headed by the
        // exception's simple class name, and the instance already stored under 1 stays in place.
        List<?> repeated = message(7, api, List.of(1L, "again"));
        assertEquals("IllegalArgumentException", repeated.get(0));
        assertEquals(3, repeated.size());
        assertTrue(instances.instances.get(1L) instanceof x0.n_2);
    }

    @Test
    public void sslErrorHandlerMapsTheTypeAndAnswersTheUnknownOneWithAnError() {
        SslError error = new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://gw.example");
        // An expired certificate error maps to EXPIRED and answers with a one-element list holding
        // true.
        assertEquals(List.of(true), message(8, this, List.of(error, SslErrorType.EXPIRED)));
        List<?> unknown = message(8, this, List.of(error, SslErrorType.UNKNOWN));
        // UNKNOWN has no native counterpart, so the answer carries the exception's simple name and
        // then its toString text.
        assertEquals(Arrays.asList("IllegalArgumentException", "java.lang.IllegalArgumentException: UNKNOWN doesn't represent a native value."),
                unknown.subList(0, 2));
    }

    @Test
    public void removeStrongReferenceAndTheFiltersLogOnlyFailures() {
        MultiChannelHandler reply = new MultiChannelHandler(3, new FinalizedInstance(42));
        // A one-element list holding null is success and logs nothing; the error list and the
        // non-list reply each log once, bringing the total to 2.
        reply.reply(singletonList(null));
        assertEquals(0, failuresLogged());
        reply.reply(Arrays.asList("channel-error", "gone", null));
        reply.reply("no list");
        assertEquals(2, failuresLogged());
        // The log text ends with the identifier of the FinalizedInstance, here 42.
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").get(1).msg.endsWith("identifier: 42"));

        // With kind 2, a successful result returns Unit and logs nothing, while a failed one adds
        // a third log entry.
        assertEquals(Unit.INSTANCE, new ExpiredSmsFilter(43, 2).invoke(new z0.d_2(Unit.INSTANCE)));
        assertEquals(2, failuresLogged());
        new ExpiredSmsFilter(43, 2).invoke(new z0.d_2(new Result.Failure(new IllegalStateException())));
        assertEquals(3, failuresLogged());

        Object[] handedOn = new Object[1];
        // Kind 1 hands the given function an object whose value field holds the successful result,
        // here "done".
        new QueuedSmsFilter(1, (Function1<Object, Object>) value -> handedOn[0] = value).invoke(new z0.d_2("done"));
        assertEquals("done", ((x0.L_2) handedOn[0]).value);
    }

    @Test
    public void keyEventReplyHandsTheHandledFlagToTheResponder() throws Exception {
        h0.w_2 responder = new h0.w_2();
        // Kind 2 wraps a kind 0 handler around the responder, so each reply reaches the
        // responder's handled flag.
        MultiChannelHandler reply = new MultiChannelHandler(2, new MultiChannelHandler(0, responder));
        reply.reply(new JSONObject().put("handled", true));
        assertEquals(true, responder.handled);
        // A reply without "handled", and a null reply after one that set it, both leave the flag
        // false.
        reply.reply(new JSONObject());
        assertEquals(false, responder.handled);
        reply.reply(new JSONObject().put("handled", true));
        reply.reply(null);
        assertEquals(false, responder.handled);
    }

    @Test
    public void webViewActivityFinishesOnCloseAction() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The activity finishes only after the broadcast is delivered, which needs the main looper
        // to run.
        app.sendBroadcast(new Intent("close action"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void matchesViewAcceptsInstancesOfTheGivenClasses() {
        ViewMatcher matcher = new MultiChannelHandler(0, new Class<?>[] {TextView.class});
        // The match is by instanceof, so a Button counts as a TextView while a plain View does
        // not.
        assertTrue(matcher.matchesView(new Button(app)));
        assertEquals(false, matcher.matchesView(new View(app)));
    }

    @Test
    public void expiredFilterMatchesFinishedMessagesAfterADayAndSentOnesAfterTwo() {
        long now = 1_000_000_000_000L;
        ExpiredSmsFilter day = new ExpiredSmsFilter(now, 0);
        ExpiredSmsFilter twoDays = new ExpiredSmsFilter(now, 1);
        // Updated exactly one day (86,400,000 ms) before now, so the limit itself does not yet
        // expire it; one millisecond more does.
        LocalSms failed = new LocalSms(1, "+1", "a", "failed", true, 1, 0, 0, "send error 1", now - 86_400_000L);
        assertEquals(false, day.invoke(failed));
        failed.updatedAt--;
        assertEquals(true, day.invoke(failed));
        assertEquals(false, twoDays.invoke(failed));
        // An unreported message is kept whatever its age, so the server always learns its final
        // state.
        failed.reported = false;
        assertEquals(false, day.invoke(failed));

        // Updated exactly two days (172,800,000 ms) before now: kept until one more millisecond
        // passes, and never matched by the one-day filter.
        LocalSms sent = new LocalSms(2, "+1", "b", "sent", true, 1, 1, 0, null, now - 172_800_000L);
        assertEquals(false, twoDays.invoke(sent));
        sent.updatedAt--;
        assertEquals(true, twoDays.invoke(sent));
        assertEquals(false, day.invoke(sent));
    }

    @Test
    public void toJsonKeepsANullErrorAsNull() throws Exception {
        JSONObject json = new LocalSms(1, "+1", "b", "queued", false, 0, 0, 0, null, 5).toJson();
        // The key must be present with JSON null, which pendingSms reads back as a null error
        // instead of the text "null".
        assertTrue(json.has("error") && json.isNull("error"));
        assertEquals("queued", json.getString("state"));
    }
}
