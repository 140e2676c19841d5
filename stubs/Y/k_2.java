package Y;

import java.util.List;

/** Stand-in for androidx.window's window layout: the display features of a window. */
public final class k_2 {
    public final List<?> displayFeatures;

    public k_2(List<?> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
