package x0;

/** Stand-in for the WebView plugin's result wrapper, handed on to the next callback. */
public final class L_2 {
    public final Object value;

    public L_2(Object value) {
        this.value = value;
    }
}
