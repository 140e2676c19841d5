package x0;

/** Stand-in for the WebView plugin's error: a code, a message and details for the Dart side. */
public final class a_2 extends RuntimeException {
    public final String code;
    public final Object details;

    public a_2(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
