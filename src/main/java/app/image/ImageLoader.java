package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.http.HttpClientFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an image url and decodes it to a Bitmap for the ad views.
 */
public abstract class ImageLoader {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(Context context, String url, final ImageLoadCallback callback) {
        Request request = null;
        try {
            if (!TextUtils.isEmpty(url)) request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException ignored) {
        }
        if (request == null) {
            mainHandler.post(callback::onFailed);
            return;
        }
        HttpClientFactory.getDefaultClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(callback::onFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        byte[] bytes = body.bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (IOException | OutOfMemoryError ignored) {
                }
                final Bitmap result = bitmap;
                mainHandler.post(() -> {
                    if (result != null) callback.onLoaded(result);
                    else callback.onFailed();
                });
            }
        });
    }
}
