package Y;

/** Stand-in for androidx.window's consumer of window layouts. */
public interface i_2 {
    void accept(Object value);
}
