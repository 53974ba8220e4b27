/*
 * Adapter for view animation listeners that ignores start and repeat, so subclasses implement only
 * onAnimationEnd.
 */
package app.common;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
