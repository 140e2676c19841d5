package Z;

import android.content.Context;

/** Stand-in for androidx.window's layout source: b adds a callback for a context's layouts, a removes it. */
public interface a_2 {
    void a(Y.i_2 callback);

    void b(Context context, L.d_2 executor, Y.i_2 callback);
}
