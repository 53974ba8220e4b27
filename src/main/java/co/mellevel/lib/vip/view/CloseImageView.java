/*
 * Shows a close icon that stays blocked during a countdown. startCountdown animates passTimeMillis
 * from 0 up to the duration through setPassTimeMillis, which redraws the view on each step. While
 * time remains, onDraw paints a faint full ring, a progress arc and the seconds left in place of
 * the image, and onTouchEvent takes every touch. Before any countdown, both counters are 0, so the
 * view acts as a plain image, as it does once the countdown ends.
 */
package co.mellevel.lib.vip.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class CloseImageView extends AppCompatImageView {
    private int durationMillis = 0;
    private int passTimeMillis = 0;
    private int color = 0;
    private Paint strokePaint;
    private RectF arcBounds;

    public CloseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Durations under 100 ms are ignored and the view keeps its current state. A borderColor of 0
     * still blocks touches for the duration but draws nothing at all, not even the image.
     */
    public void startCountdown(int duration, int borderColor) {
        if (duration < 100) {
            return;
        }

        color = borderColor;
        passTimeMillis = 0;
        durationMillis = duration;
        // The animator finds setPassTimeMillis by the property name through reflection, so
        // renaming the setter stops the animation. With a single end value it starts from the
        // current value, which was just reset to 0.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "passTimeMillis", durationMillis);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public float getAngle() {
        // Example: 1500 ms passed out of 3000 ms gives 180 degrees. onDraw only calls this while
        // passTimeMillis is below durationMillis, which means the duration is above 0.
        return 360f * ((float) passTimeMillis) / ((float) durationMillis);
    }

    public int getPassTimeMillis() {
        return passTimeMillis;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (passTimeMillis >= durationMillis) {
            super.onDraw(canvas);
            return;
        }

        if (color != 0) {
            if (strokePaint == null) {
                strokePaint = new Paint();
            } else {
                strokePaint.reset();
            }
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The stroke is a tenth of the width, capped at 10 px; a width of 60 gives 6 and a
            // width of 200 gives 10.
            int strokeWidth = Math.min(getWidth() / 10, 10);
            strokePaint.setStrokeWidth(strokeWidth);
            // The bounds are inset by half the stroke so the stroke stays inside the view. They
            // are built once from the size at first draw and reused on later draws.
            if (arcBounds == null) {
                float delta = strokeWidth * 0.5f;
                arcBounds = new RectF(delta, delta, getWidth() - delta, getHeight() - delta);
            }
            // The track keeps the color's RGB but uses alpha 0x33, about 20% opacity.
            strokePaint.setColor((color & 0x00FFFFFF) | 0x33000000);
            canvas.drawArc(arcBounds, 0, 360, false, strokePaint);
            strokePaint.setColor(color);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            // A start angle of 270 is the top of the circle, so progress sweeps clockwise from 12
            // o'clock.
            canvas.drawArc(arcBounds, 270, getAngle(), false, strokePaint);

            strokePaint.setTextSize(getWidth() * 0.5f);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setTextAlign(Paint.Align.CENTER);
            // The label shows the whole seconds left plus one: 2500 ms left gives 3500 / 1000 =
            // "3s", 1000 ms gives "2s" and 1 ms gives "1s". The baseline sits a third of the width
            // lower than the middle, which roughly centers the text vertically.
            canvas.drawText(((durationMillis - passTimeMillis + 1000) / 1000) + "s", getWidth() * 0.5f, (getHeight() + getWidth() * 0.33f) * 0.5f, strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passTimeMillis >= durationMillis) {
            return super.onTouchEvent(event);
        }
        // Touches are used up while counting, so click listeners on this view do not fire until
        // the countdown ends.
        return true;
    }

    public void setPassTimeMillis(int passTimeMillis) {
        this.passTimeMillis = passTimeMillis;
        // Called by the animator on every frame; invalidate makes onDraw run with the new value.
        invalidate();
    }
}
