package x0;

/** Stand-in for an instance that the WebView plugin creates from Dart for its API. */
public final class n_2 {
    public final h_2 api;

    public n_2(h_2 api) {
        this.api = api;
    }
}
