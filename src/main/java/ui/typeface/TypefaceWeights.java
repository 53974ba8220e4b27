/*
 * Chooses one of four provider typefaces from a numeric font weight.
 */
package ui.typeface;

import android.graphics.Typeface;

import com.yandex.div.core.font.DivTypefaceProvider;

/**
 * Maps font weights to a concrete typeface.
 */
public abstract class TypefaceWeights {

    public static Typeface pickTypeface(DivTypefaceProvider typefaceProvider, int fontWeight) {
        Typeface baseTypeface;
        // Weights 0 to 349 give light, 350 to 449 regular, 450 to 599 medium, and 600 or more
        // bold. Negative weights also fall to bold, so -1 and 700 both yield bold.
        if (fontWeight < 0 || fontWeight >= 350) {
            if (fontWeight >= 350 && fontWeight < 450) {
                baseTypeface = typefaceProvider.getRegular();
            } else if (fontWeight < 450 || fontWeight >= 600) {
                baseTypeface = typefaceProvider.getBold();
            } else {
                baseTypeface = typefaceProvider.getMedium();
            }
        } else {
            baseTypeface = typefaceProvider.getLight();
        }
        return baseTypeface;
    }

    /**
     * Always returns false, whatever provider is passed.
     */
    public static boolean shouldUseFallback(DivTypefaceProvider divTypefaceProvider) {
        return false;
    }
}
