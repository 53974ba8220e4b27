// Stand-in for androidx.core:core's ContextCompat (AAR-only): the resource look-ups through the Context.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
