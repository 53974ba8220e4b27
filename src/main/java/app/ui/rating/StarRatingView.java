/*
 * Shows a five-star rating row inflated from a layout. Tapping the nth star fills stars 1 through
 * n and reports n to the listener, and tapping the perfect text reports a submit. The listener is
 * optional; without one, taps only update the images. reset clears the images without notifying
 * anyone.
 */
package app.ui.rating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

public class StarRatingView extends LinearLayout {
    private ImageView[] stars = new ImageView[5];

    private Context context;
    private RatingActionListener listener;

    public StarRatingView(Context context) {
        this(context, null);
    }

    public StarRatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * The layout must contain all five star ids and text_perfect; a missing one leaves a null and
     * the following setOnClickListener throws.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.item_dialog_rating, this, true);
        stars[0] = (ImageView) findViewById(R.id.image_star_1);
        stars[1] = (ImageView) findViewById(R.id.image_star_2);
        stars[2] = (ImageView) findViewById(R.id.image_star_3);
        stars[3] = (ImageView) findViewById(R.id.image_star_4);
        stars[4] = (ImageView) findViewById(R.id.image_star_5);

        for (ImageView star : stars) {
            star.setOnClickListener(clickListener);
        }
        findViewById(R.id.text_perfect).setOnClickListener(clickListener);
    }

    /**
     * For index 3, stars 0 to 2 get the solid drawable, and the listener then receives 3.
     */
    private void fillStars(int index) {
        // Stars at positions index and beyond are set to the background drawable; reset() returns
        // all five to the background drawable.
        for (int i = 0; i < stars.length; i++) {
            stars[i].setImageResource(i < index ? R.drawable.ic_star_solid : R.drawable.ic_star_solid_bg);
        }
        if (listener != null) {
            listener.onRatingChanged(index);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is assigned before initViews
     * attaches it.
     */
    private final OnClickListener clickListener = v -> onStarClick(v);

    private void onStarClick(View v) {
        if (v.getId() == R.id.image_star_1) {
            fillStars(1);
        } else if (v.getId() == R.id.image_star_2) {
            fillStars(2);
        } else if (v.getId() == R.id.image_star_3) {
            fillStars(3);
        } else if (v.getId() == R.id.image_star_4) {
            fillStars(4);
        } else if (v.getId() == R.id.image_star_5) {
            fillStars(5);
        } else if (v.getId() == R.id.text_perfect) {
            if (listener != null) {
                listener.onSubmit();
            }
        }
    }

    /**
     * Unlike fillStars, this does not notify the listener, so the last rating it received is
     * whatever was tapped before.
     */
    public void reset() {
        for (ImageView star : stars) {
            star.setImageResource(R.drawable.ic_star_solid_bg);
        }
    }

    public void setOnActionListener(RatingActionListener listener) {
        this.listener = listener;
    }

    public interface RatingActionListener {
        void onRatingChanged(int rating);

        void onSubmit();
    }
}
