package J0;

/** Stand-in for Kotlin's function type with one argument. */
public interface l_2 {
    Object k(Object value);
}
