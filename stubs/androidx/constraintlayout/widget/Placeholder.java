// Stand-in for androidx.constraintlayout:constraintlayout's Placeholder (AAR-only): an empty View
// that only takes up its place in a ConstraintLayout.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Placeholder extends View {
    public Placeholder(Context context) {
        this(context, null);
    }

    public Placeholder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Placeholder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
