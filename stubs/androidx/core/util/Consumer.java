package androidx.core.util;

/** Stand-in for androidx.core's consumer, here of window layouts. */
public interface Consumer {
    void accept(Object value);
}
