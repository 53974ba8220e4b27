/*
 * Static entry points that take an IndicatorAnimator together with a first or second value, as an
 * int or a float, for indicator animation code to call.
 */
package app.indicator;

import com.yandex.div.internal.widget.indicator.animations.IndicatorAnimator;

public abstract class IndicatorAnimators {
    public static void setIntValue(IndicatorAnimator animator, int value) {
    }

    public static void setFloatValue(IndicatorAnimator animator, float value) {
    }

    public static void setSecondIntValue(IndicatorAnimator animator, int value) {
    }

    public static void setSecondFloatValue(IndicatorAnimator animator, float value) {
    }
}
