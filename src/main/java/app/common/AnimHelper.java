/*
 * Helpers for view animations: fades that leave the view invisible or visible when they end, and a
 * combined slide-and-fade enter or exit built from numeric direction and mode codes. It also
 * offers an entrance that fades in, swings from a tilt and then pulses its alpha without end.
 */
package app.common;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public abstract class AnimHelper {

    public static void fadeOut(final View view) {
        fadeOut(view, 800);
    }

    public static void fadeOut(final View view, long duration) {
        // Starts from the view's current alpha, so a half-faded view fades from there; the view is
        // marked invisible only when the animation ends.
        AlphaAnimation alpha = new AlphaAnimation(view.getAlpha(), 0F);
        alpha.setDuration(duration);
        alpha.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(alpha);
    }

    public static void fadeIn(final View view) {
        fadeIn(view, 800);
    }

    public static void fadeIn(final View view, long duration) {
        // Always starts from fully transparent, whatever the view's current alpha is.
        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
        alpha.setDuration(duration);
        alpha.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(alpha);
    }

    /**
     * 透明度不断变化
     *
     * @param target View
     */
    private static void pulseAlpha(final View target) {
        // Runs forever, swinging alpha 0 to 1 and back every 900 ms; it is cancelled when the
        // view leaves its window and started again when it returns.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.ALPHA, 0.F, 1.F);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setDuration(900);
        animator.start();
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!animator.isStarted()) {
                    animator.start();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });
    }

    public static AnimationSet createSlideAnimation(int slideDirection, int mode, View contentView) {
        Animation translateAnim;
        Animation alphaAnim;
        float fromX = 0;
        float fromY = 0;
        // Offsets are fractions of the view's own size: 14 starts half a height above, 13 half a
        // height below, 12 half a width to the left, and 11 half a width to the right. Any other
        // code leaves both offsets at 0, giving a pure fade.
        if (slideDirection == 14) {
            fromX = 0;
            fromY = -0.5f;
        } else if (slideDirection == 13) {
            fromX = 0;
            fromY = 0.5f;
        } else if (slideDirection == 12) {
            fromX = -0.5f;
            fromY = 0;
        } else if (slideDirection == 11) {
            fromX = 0.5f;
            fromY = 0;
        }

        // 21 表示入场动画，其余为出场动画
        if (mode == 21) {
            alphaAnim = new AlphaAnimation(0.0f, 1.0f);
            translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromY,
                    Animation.RELATIVE_TO_SELF, 0);
        } else {
            alphaAnim = new AlphaAnimation(1.0f, 0f);
            // The exit moves to the opposite of the entry offset, so with code 14 the view slides
            // down by half its height while it fades out.
            translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -fromX, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -fromY);
        }
        alphaAnim.setDuration(800);
        translateAnim.setDuration(2000);
        translateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnim);
        animationSet.addAnimation(translateAnim);
        // The final visibility is set at once rather than when the set ends, and the set is
        // returned to the caller.
        contentView.setAnimation(animationSet);

        if (mode == 21) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.INVISIBLE);
        }

        return animationSet;
    }


    public static void playRotateAnimation(View view) {
        fadeIn(view);
        view.setVisibility(View.VISIBLE);
        // The pivot is the view's centre in pixels, half its width and half its height; before
        // layout both are 0, and the pivot is then its top-left corner.
        float centerX = (float) (view.getWidth() >> 1);
        float centerY = (float) (view.getHeight() >> 1);
        // Turns from 15 degrees counter-clockwise back to upright over 200 ms, starting 200 ms
        // late, and holds the end state.
        RotateAnimation anim = new RotateAnimation(-15, 0, centerX, centerY);
        anim.setFillAfter(true);
        anim.setDuration(200);
        anim.setStartOffset(200);
        view.setAnimation(anim);
        view.animate();
        // Each call adds a never-ending alpha pulse and a new attach listener.
        pulseAlpha(view);
    }
}
