package androidx.window.layout;

import java.util.List;

/** Stand-in for androidx.window's window layout: the display features of a window. */
public final class WindowLayoutInfo {
    public final List<?> displayFeatures;

    public WindowLayoutInfo(List<?> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
