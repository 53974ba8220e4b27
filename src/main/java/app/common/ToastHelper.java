package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts from any thread; a new toast replaces the one still on screen.
 */
public class ToastHelper {
    private static final ToastHelper INSTANCE = new ToastHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toast current;

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public void show(Context context, CharSequence text) {
        handler.post(() -> {
            if (current != null) {
                current.cancel();
            }
            current = makeToast(context, text, Toast.LENGTH_SHORT);
            current.show();
        });
    }
}
