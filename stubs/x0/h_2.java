package x0;

/** Stand-in for the WebView plugin's API: its registrar a_3 holds the instance manager c. */
public final class h_2 {
    public final Registrar a_3 = new Registrar();

    public static final class Registrar {
        public final Object c = new c_2();
    }
}
