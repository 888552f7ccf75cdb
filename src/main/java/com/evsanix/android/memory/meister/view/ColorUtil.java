package com.evsanix.android.memory.meister.view;

import android.graphics.Color;

/**
 * Util class for color helper methods
 */
public class ColorUtil {
    /**
     * This function maps a value to a color scale from green over yellow to red.
     *
     * @param value the value to get the color for (0..1)
     * @param green threshold (lower than this is full green, higher than 1 - green is full red)
     * @return the resulting color
     */
    public static int thresholdColor(final float value, final float green) {
        // Green on low values, red on high values, yellow in between

        if (value < green) {
            // full green for small values
            return Color.GREEN;
        } else if (value > 1 - green) {
            // full red for high values
            return Color.RED;
        } else {
            // range for yellow, all in linear scale
            // normalize to 0..1 outside the green space.
            final float yellow = (value - green) / (1 - 2 * green);
            // The input is rescaled to 0..1 across the band between green and 1 - green. This
            // requires green < 0.5 so that the divisor is positive.
            int red;
            // Red rises from 0 to 255 over the first half and green falls over the second half.
            // Example with green 0.2 and value 0.35: yellow is 0.25, so the color is rgb(127, 255,
            // 0), and a value of 0.5 gives pure yellow.
            if (!(yellow > 0.5f)) {
                red = (int) ((yellow / 0.5f) * 255);
            } else {
                red = 255;
            }
            int greenLevel;
            if (yellow < 0.5f) {
                greenLevel = 255;
            } else {
                greenLevel = (int) (((1 - yellow) / 0.5f) * 255);
            }
            int blue = 0;
            return Color.rgb(red, greenLevel, blue);
        }
    }

    /**
     * color brightening helper function
     *
     * @param color the color to lighten
     * @param slope 0..1 unchanged to white
     * @return the new lighter color
     */
    public static int lighten(final int color, final float slope) {
        // Color.rgb always yields an opaque color, so any alpha in the input is dropped.
        return Color.rgb(lightenChannel(Color.red(color), slope),
                lightenChannel(Color.green(color), slope),
                lightenChannel(Color.blue(color), slope));
    }

    /**
     * color brightening helper function (impl)
     *
     * @param chan the channel value 0..255
     * @param slope 0..1 unchanged to white
     * @return the lightened channel value
     */
    public static int lightenChannel(final int chan, final float slope) {
        // Moves the channel toward 255 by the fraction slope, truncating the result. Example: 100
        // with slope 0.5 gives 177.
        return (int) (chan + ((255 - chan) * slope));
    }

    /**
     * color darkening helper function
     *
     * @param color the color to darken
     * @param slope 0..1 unchanged to black
     * @return the new darker color
     */
    public static int darken(final int color, final float slope) {
        return Color.rgb(darkenChannel(Color.red(color), slope),
                darkenChannel(Color.green(color), slope),
                darkenChannel(Color.blue(color), slope));
    }

    /**
     * color darkening helper function (impl)
     *
     * @param chan the channel value 0..255
     * @param slope 0..1 unchanged to black
     * @return the darkened channel value
     */
    public static int darkenChannel(final int chan, final float slope) {
        // Scales the channel toward 0. Example: 200 with slope 0.25 gives 150.
        return (int) (chan - (chan * slope));
    }
}
