package z0;

/** Stand-in for Kotlin's Result failure: the exception it carries. */
public final class c_2 {
    public final Throwable exception;

    public c_2(Throwable exception) {
        this.exception = exception;
    }
}
