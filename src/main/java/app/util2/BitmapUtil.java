/*
 * Makes blurred copies of bitmaps with RenderScript. blurBitmap first shrinks the source so its
 * width is about mostBlurRadius pixels, derives a blur radius from that new width, runs
 * ScriptIntrinsicBlur and writes the result back into the small bitmap, then optionally paints a
 * color over it. The source bitmap is only read, because downscaleBitmap always draws into a new
 * bitmap. Separate helpers wrap a bitmap in a rounded drawable and write a bitmap to a file in a
 * format chosen by its extension.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BitmapUtil {
    /**
     * RGBA_F16 is kept only on API 26+ and only when the source already uses it; every other case
     * gets ARGB_8888.
     */
    public static Bitmap.Config getBlurConfig(Bitmap bmp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Bitmap.Config.RGBA_F16.equals(bmp.getConfig())) {
            return Bitmap.Config.RGBA_F16;
        }
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Scales the requested radius by width / mostBlurRadius and clamps it to 1..25, the range
     * ScriptIntrinsicBlur accepts. Examples: width 140, current 10, most 140 gives 10; width 70
     * gives 5; current 50 at width 140 gives 25.
     */
    private static float computeBlurRadius(float current, float mostBlurRadius, Bitmap bmp) {
        float max = 25f;
        float blur_radius = bmp.getWidth() * current / mostBlurRadius;
        return blur_radius < 1 ? 1 :( blur_radius > max ? max : blur_radius);
    }

    public static Drawable createRoundedDrawable(Resources res, Bitmap bitmap, int radius) {
        androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(res, bitmap);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Bitmap blurBitmap(Context context, Bitmap originalBitmap, float blurRadius, float mostBlurRadius, int color) {
        if (originalBitmap == null)
            return null;
        Bitmap blurredBitmap = BitmapUtil.downscaleBitmap(originalBitmap, mostBlurRadius);
        // The divisor here is the fixed 140, not mostBlurRadius. With blurBitmapDefault both are
        // 140, so a 1080-wide source shrinks to 140 wide and the radius equals the requested
        // value.
        blurRadius = BitmapUtil.computeBlurRadius(blurRadius, 140f, blurredBitmap);

        // The blur script is built for U8_4 elements, which means 8-bit RGBA, so an F16 bitmap is
        // copied to ARGB_8888 first.
        if (blurredBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            blurredBitmap = blurredBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, blurredBitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        script.setRadius(blurRadius);
        script.forEach(output);
        output.copyTo(blurredBitmap);
        // -1 表示不叠加颜色
        if (color != -1) {
            Canvas canvas = new Canvas(blurredBitmap);
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), paint);
        }
        // Destroyed only after copyTo has moved the pixels back into the bitmap.
        rs.destroy();
        return blurredBitmap;
    }

    public static Bitmap blurBitmapDefault(Context context, Bitmap originBitmap, float blurRadius, int color) {
        return blurBitmap(context, originBitmap, blurRadius, 140f, color);
    }

    /**
     * The format comes from the path's ending: "png", then "webp", otherwise JPEG, always at
     * quality 100. Missing parent directories are created first. Returns false for an empty path,
     * a null bitmap or an IOException.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (TextUtils.isEmpty(path) || bitmap == null) return false;
        File file = new File(path);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(path);
            if (path.endsWith("png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if (path.endsWith("webp")) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The divisor is width / mostBlurRadius with a floor of 1, so the bitmap is never enlarged.
     * Example: 700x400 with 140 gives a divisor of 5, a 140x80 bitmap and a canvas scale of 0.2
     * with bitmap filtering; a 100-wide source gives a divisor of 1, which is a same-size copy.
     */
    private static Bitmap downscaleBitmap(Bitmap originalBitmap, float mostBlurRadius) {
        if (originalBitmap == null)
            return null;
        float blurRadius = originalBitmap.getWidth() * 1.0f / mostBlurRadius;
        if (blurRadius < 1) {
            blurRadius = 1;
        }
        float scaleFactor = 1 / blurRadius;

        Bitmap bmp = Bitmap.createBitmap((int) (originalBitmap.getWidth() / blurRadius), (int) (originalBitmap.getHeight() / blurRadius), BitmapUtil.getBlurConfig(originalBitmap));
        Canvas canvas = new Canvas(bmp);
        canvas.scale(scaleFactor, scaleFactor);

        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        return bmp;
    }
}
