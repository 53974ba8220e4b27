// Stand-in for androidx.core:core's ViewCompat (AAR-only): the window-insets listener, set on the
// framework View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    protected ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        v.setOnApplyWindowInsetsListener((view, insets) ->
                listener.onApplyWindowInsets(view, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}
