package z0;

/** Stand-in for Kotlin's Result: e is the value, or a Result.Failure for a failure. */
public final class d_2 {
    public final Object e;

    public d_2(Object e) {
        this.e = e;
    }
}
