/*
 * Fills a screen-sized bitmap with a slowly drifting solid color and posts snapshots of it to an
 * ImageView, driven by BackgroundLoop ticks. onInit creates the color generator and the bitmap.
 * Each onTick adds the frame delay to elapsed, and once elapsed passes a random 500 to 1000 ms
 * interval it takes the next color, lightens it and posts a snapshot to the view. The colors come
 * from three sine waves, one per channel, each with a random period and phase.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.decoding.ScreenSize;
import com.evsanix.android.memory.meister.images.ShuffleStrategies;

import java.util.Random;

public class ColorCycleAnimation implements BackgroundLoop.LifecycleListener {

    Context context;
    Random random;
    ColorWave wave;
    Paint paint;

    int totalDurationMs = 15000;
    int initialDelayMs = 2500;
    int maxIntervalMs = 1000;
    int minIntervalMs = 500;
    float dimFactor = 0.85f;
    /**
     * Starts at 0, so the first tick always swaps the color.
     */
    int nextSwapTime;
    int elapsed;

    ImageView imageView;
    ShuffleStrategies colorSource;
    Bitmap bitmap;
    Canvas canvas;
    int offsetX;
    int offsetY;

    int bitmapWidth;
    int bitmapHeight;
    int frameDelay;
    boolean started = false;

    public ColorCycleAnimation(Context context, ImageView imageView) {
        this(context, imageView, true);
    }

    public ColorCycleAnimation(Context context, ImageView imageView, boolean halfHeight) {
        this.context = context;
        this.imageView = imageView;
        random = new Random();
        colorSource = new ShuffleStrategies();
        paint = new Paint();
        // Width comes from the longer screen side and height from the shorter one, giving a
        // landscape-shaped bitmap.
        bitmapWidth = ScreenSize.getMaxScreenDimension(context);
        bitmapHeight = ScreenSize.getMinScreenDimension(context);
    }

    @Override
    public void onStop() {
    }

    public void setOffset(int offsetX, int offsetY, int zoomFactor) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        started = true;
    }

    @Override
    public void onInit(int frameDelay, BackgroundLoop thread) {
        this.frameDelay = frameDelay;
        wave = new ColorWave(frameDelay);
        // The bitmap outlives a repeated onInit, which keeps the old bitmap but replaces the wave.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // draw initial background
            bitmap.eraseColor(wave.nextColor());
        }
    }

    @Override
    public void onTick() {
        if (imageView == null){ return; }

        elapsed += frameDelay;

        if (elapsed > nextSwapTime) {
            elapsed = 0;
            // Example: nextFloat 0.3 gives 0.3 * 500 + 500 = 650 ms until the next swap.
            nextSwapTime = (int) (random.nextFloat() * (maxIntervalMs - minIntervalMs) + minIntervalMs);
            int color = wave.nextColor();
            color = ColorUtil.lighten(color, 0.75f);
            bitmap.eraseColor(color);
            // Snapshot of the working bitmap taken on the loop thread before it is posted to the
            // UI thread.
            final Bitmap frame = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (imageView == null){ return; }
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(frame);
                }
            });
        }
    }

    /**
     * Each channel follows its own sine wave with a period of 5000 to 9999 and a random starting
     * phase; e.g. a phase at a quarter of the period gives sin 1, so 122 + 123 = 245.
     */
    class ColorWave {
        int step;
        int redPeriod = (random.nextInt(5000) + 5000);
        int greenPeriod = (random.nextInt(5000) + 5000);
        int bluePeriod = (random.nextInt(5000) + 5000);
        int redPhase = random.nextInt(redPeriod);
        int greenPhase = random.nextInt(greenPeriod);
        int bluePhase = random.nextInt(bluePeriod);

        ColorWave(int frameDelay) {
            // With the loop's 40 ms delay, each call advances every phase by 80.
            step = 2 * frameDelay;
        }

        public int nextColor() {

            // The wrap test runs before adding, so a phase can pass its period by less than one
            // step for one call before it resets to 0.
            redPhase = redPhase < redPeriod ? redPhase + step : 0;
            greenPhase = greenPhase < greenPeriod ? greenPhase + step : 0;
            bluePhase = bluePhase < bluePeriod ? bluePhase + step : 0;

            int r = (int) (122 + 123 * Math.sin(redPhase / ((float) (redPeriod)) * 2 * Math.PI));
            int g = (int) (122 + 123 * Math.sin(greenPhase / ((float) (greenPeriod)) * 2 * Math.PI));
            int b = (int) (122 + 123 * Math.sin(bluePhase / ((float) (bluePeriod)) * 2 * Math.PI));

            return Color.rgb(r, g, b);
        }
    }

}
