package J0;

/** Stand-in for Kotlin's function type without arguments. */
public interface a_2 {
    Object h();
}
