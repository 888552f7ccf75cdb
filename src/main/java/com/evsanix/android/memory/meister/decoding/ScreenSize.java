/*
 * Gives the longer and shorter side of the display in pixels, taken from the resources' display
 * metrics.
 */
package com.evsanix.android.memory.meister.decoding;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The sides of the display in pixels.
 */
public class ScreenSize {

    /**
     * width and height swap with orientation, so max and min give the same answers in portrait and
     * landscape.
     */
    public static int getMaxScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getMinScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
