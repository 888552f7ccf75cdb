package com.evsanix.android.memory.meister.decoding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, scaling and effects for the pictures of cards and buttons.
 */
public class BitmapUtil {

    /**
     * A decoded picture; flipped is true when it was turned by 90 degrees to fit the target's
     * orientation.
     */
    public static class ScaledBitmap {
        public Bitmap bitmap;
        public boolean flipped;

        ScaledBitmap(Bitmap bitmap, boolean flipped) {
            this.bitmap = bitmap;
            this.flipped = flipped;
        }
    }

    /**
     * Reads only the bounds from the first stream, decodes the second with a sample size that keeps
     * it at least as big as needed, and scales it to fit width x height keeping its aspect. A
     * portrait picture for a landscape target (or the other way round) is turned by -90 degrees,
     * which the zoom's +90 turns back upright.
     */
    public static ScaledBitmap decodeFolderImage(InputStream boundsStream, InputStream imageStream, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(boundsStream, null, bounds);
        int pictureWidth = bounds.outWidth;
        int pictureHeight = bounds.outHeight;
        if (pictureWidth <= 0 || pictureHeight <= 0) {
            throw new IOException("no picture in stream");
        }

        boolean flipped = (pictureWidth > pictureHeight && width < height) || (pictureWidth < pictureHeight && width > height);
        // the target in the picture's own orientation
        int fitWidth = flipped ? height : width;
        int fitHeight = flipped ? width : height;
        float scale = Math.min((float) fitWidth / pictureWidth, (float) fitHeight / pictureHeight);
        int scaledWidth = Math.max(1, Math.round(pictureWidth * scale));
        int scaledHeight = Math.max(1, Math.round(pictureHeight * scale));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (pictureWidth / (options.inSampleSize * 2) >= scaledWidth && pictureHeight / (options.inSampleSize * 2) >= scaledHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeStream(imageStream, null, options);
        if (decoded == null) {
            throw new IOException("picture could not be decoded");
        }

        Matrix matrix = new Matrix();
        matrix.postScale((float) scaledWidth / decoded.getWidth(), (float) scaledHeight / decoded.getHeight());
        if (flipped) {
            matrix.postRotate(-90);
        }
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (result != decoded) {
            decoded.recycle();
        }
        return new ScaledBitmap(result, flipped);
    }

    /**
     * A null side follows the other side's aspect; with both null the picture keeps its size.
     */
    public static Bitmap decodeResourceScaled(Resources resources, int resId, Integer width, Integer height) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (width == null && height == null) {
            return bitmap;
        }
        int w = width != null ? width : Math.round((float) height * bitmap.getWidth() / bitmap.getHeight());
        int h = height != null ? height : Math.round((float) width * bitmap.getHeight() / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, w), Math.max(1, h), true);
    }

    /**
     * The picture with a mirror image of its lower half below it, fading out downwards.
     */
    public static Bitmap addReflection(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int reflectionHeight = Math.max(1, height / 2);

        Matrix mirror = new Matrix();
        mirror.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(source, 0, height - reflectionHeight, width, reflectionHeight, mirror, false);

        Bitmap result = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height, null);

        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, height, 0, height + reflectionHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, height + reflectionHeight, fade);
        reflection.recycle();
        return result;
    }

    public static Bitmap toGrayscale(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * The drawable as a bitmap of the given height, its width following the aspect.
     */
    public static Drawable resizeDrawable(Resources resources, Drawable drawable, int height) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, height);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, height);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        int h = Math.max(1, height);
        int w = Math.max(1, Math.round((float) h * bitmap.getWidth() / bitmap.getHeight()));
        return new BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, w, h, true));
    }
}
