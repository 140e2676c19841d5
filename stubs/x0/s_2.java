package x0;

/** Stand-in for a named instance that the WebView plugin creates from Dart for its API. */
public final class s_2 {
    public final String value;
    public final h_2 api;

    public s_2(String value, h_2 api) {
        this.value = value;
        this.api = api;
    }
}
