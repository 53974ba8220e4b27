// Stand-in for androidx.constraintlayout:constraintlayout's ConstraintSet (AAR-only): the dimension
// ratios of a ConstraintLayout's children, copied out by clone and written back by applyTo.
package androidx.constraintlayout.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class ConstraintSet {
    private final Map<Integer, String> ratios = new HashMap<>();

    public void clone(ConstraintLayout constraintLayout) {
        ratios.clear();
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            ratios.put(child.getId(), lp instanceof ConstraintLayout.LayoutParams
                    ? ((ConstraintLayout.LayoutParams) lp).dimensionRatio : null);
        }
    }

    public void setDimensionRatio(int viewId, String ratio) {
        ratios.put(viewId, ratio);
    }

    public void applyTo(ConstraintLayout constraintLayout) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            if (!ratios.containsKey(child.getId())) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) lp).dimensionRatio = ratios.get(child.getId());
                child.setLayoutParams(lp);
            }
        }
        constraintLayout.requestLayout();
    }
}
