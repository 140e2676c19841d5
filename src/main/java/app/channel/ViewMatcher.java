package app.channel;

import android.view.View;

/** Tells whether a view is one that this matcher looks for. */
public interface ViewMatcher {
    boolean matchesView(View view);
}
