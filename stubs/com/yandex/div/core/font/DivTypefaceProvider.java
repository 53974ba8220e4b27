// Stand-in for DivKit's DivTypefaceProvider (com.yandex.div, AAR-only): the typeface per weight group.
package com.yandex.div.core.font;

import android.graphics.Typeface;

public interface DivTypefaceProvider {
    Typeface getRegular();

    Typeface getMedium();

    Typeface getLight();

    Typeface getBold();
}
