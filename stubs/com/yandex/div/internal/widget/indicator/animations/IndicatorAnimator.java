// Stand-in for DivKit's IndicatorAnimator (com.yandex.div, AAR-only): only named as a parameter type.
package com.yandex.div.internal.widget.indicator.animations;

public interface IndicatorAnimator {
}
