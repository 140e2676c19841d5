package A0;

import java.util.AbstractList;

/** Stand-in for Kotlin's empty list; e is its one instance. */
public final class l_2 extends AbstractList<Object> {
    public static final l_2 e = new l_2();

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
