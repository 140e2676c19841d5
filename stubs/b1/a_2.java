package b1;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the WebView plugin's error reply: the list that the Dart side reads as an error. */
public final class a_2 {
    public static List<Object> N(Throwable exception) {
        if (exception instanceof x0.a_2) {
            x0.a_2 error = (x0.a_2) exception;
            return Arrays.asList(error.code, error.getMessage(), error.details);
        }
        return Arrays.asList(exception.getClass().getSimpleName(), exception.toString(),
                "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
}
