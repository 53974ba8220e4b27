/*
 * Loads drawables by resource id. It first tries an AppCompat-based loader under an optional
 * theme, then falls back to ResourcesCompat with that theme or the destination context's own
 * theme. If the AppCompat classes are missing, the first path is switched off for the rest of the
 * process.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import res.CompatDrawables;

public abstract class DrawableLoader {

    /**
     * It is volatile so a false value written on one thread is seen on others; nothing sets it
     * back to true.
     */
    private static volatile boolean nativeSupported = true;

    public static Drawable getDrawable(Context context, int resId, Resources.Theme theme) {
        // Source and destination are the same context, so an IllegalStateException from the
        // AppCompat path is always rethrown here.
        return loadDrawable(context, context, resId, theme);
    }

    public static Drawable getDrawableForContext(Context source, Context dest, int resId) {
        // No theme is given, so any ResourcesCompat fallback uses the destination context's theme.
        return loadDrawable(source, dest, resId, null);
    }

    /**
     * 加载Drawable
     */
    private static Drawable loadDrawable(Context source, Context dest, int resId, Resources.Theme theme) {
        try {
            if (nativeSupported) {
                return getAppCompatDrawable(dest, resId, theme);
            }
        } catch (NoClassDefFoundError e) {
            // From here on every load skips straight to ResourcesCompat.
            nativeSupported = false;
        } catch (IllegalStateException e) {
            // 其他包的资源改用 ContextCompat 加载
            if (source.getPackageName().equals(dest.getPackageName())) {
                throw e;
            }
            // The ContextCompat path applies no explicit theme.
            return ContextCompat.getDrawable(dest, resId);
        } catch (Resources.NotFoundException e) {
            // 未找到资源时改用 ResourcesCompat 加载
        }

        // This is reached when the AppCompat path is off, after NoClassDefFoundError, or after
        // Resources.NotFoundException.
        return getDrawableCompat(dest, resId, theme == null ? dest.getTheme() : theme);
    }

    private static Drawable getDrawableCompat(Context context, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    private static Drawable getAppCompatDrawable(Context context, int resId, Resources.Theme theme) {
        // The theme is applied by wrapping the context; with a null theme the context is used
        // unchanged.
        if (theme != null) context = new ContextThemeWrapper(context, theme);
        return CompatDrawables.getDrawable(context, resId);
    }
}
