/*
 * An image view whose height is its measured width times a ratio, taken from the
 * width_height_ratio attribute or 1.43 when the attribute is absent.
 */
package co.mellevel.lib.ad;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedRatioImageView extends AppCompatImageView {
    private float widthHeightRatio = 1.43F;

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (a.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            widthHeightRatio = a.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43F);
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The parent's height constraint is ignored once super has measured the width. With a
        // ratio of 1.5, a width of 200 px gives a height of 300 px, and the product is truncated
        // to an int.
        setMeasuredDimension(width, (int) (width * widthHeightRatio));
    }
}
