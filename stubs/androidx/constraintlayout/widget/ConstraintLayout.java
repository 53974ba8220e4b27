// Stand-in for androidx.constraintlayout:constraintlayout's ConstraintLayout (AAR-only): a ViewGroup
// that stacks its children like a FrameLayout (no constraint solving) and honours a child's
// dimension ratio ("W:H") on a side whose size is 0 (match constraint).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        this(context, null);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availW = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            float ratio = parseRatio(lp.dimensionRatio);
            if (ratio <= 0) {
                continue;
            }
            int w, h;
            if (lp.height == 0 && lp.width != 0) {
                w = lp.width > 0 ? lp.width : availW - lp.leftMargin - lp.rightMargin;
                h = Math.round(w / ratio);
            } else if (lp.width == 0 && lp.height != 0) {
                h = lp.height > 0 ? lp.height : availH - lp.topMargin - lp.bottomMargin;
                w = Math.round(h * ratio);
            } else {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(w, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY));
        }
    }

    /** "W:H", optionally prefixed by "W," or "H,", or a plain number; width over height. */
    static float parseRatio(String ratio) {
        if (ratio == null || ratio.isEmpty()) {
            return 0;
        }
        String r = ratio;
        int comma = r.indexOf(',');
        if (comma >= 0) {
            r = r.substring(comma + 1);
        }
        try {
            int colon = r.indexOf(':');
            if (colon < 0) {
                return Float.parseFloat(r.trim());
            }
            float w = Float.parseFloat(r.substring(0, colon).trim());
            float h = Float.parseFloat(r.substring(colon + 1).trim());
            return w > 0 && h > 0 ? w / h : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public String dimensionRatio;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                dimensionRatio = ((LayoutParams) source).dimensionRatio;
            }
        }
    }
}
