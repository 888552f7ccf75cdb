/*
 * Applies the font, size and text colour from AppSettings to text views, with optional shadow and
 * colour variants, and pads numbers with leading zeros.
 */
package com.evsanix.android.memory.meister.decoding;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;

import java.util.Locale;

/**
 * The app's text looks: its font, base size and colours.
 */
public class TextViewStyler {

    public static void applyDefaultStyle(TextView view) {
        applyStyleWithSize(view, AppSettings.textSize);
    }

    /**
     * The int goes to TextView.setTextSize, which treats it as scaled pixels.
     */
    public static void applyStyleWithSize(TextView view, int size) {
        view.setTypeface(AppSettings.font);
        view.setTextSize(size);
        view.setTextColor(AppSettings.darkTextColor);
    }

    public static void applyShadowedStyle(TextView view) {
        applyDefaultStyle(view);
        applyTextShadow(view);
    }

    public static void applyTextShadow(TextView view) {
        view.setShadowLayer(3f, 2f, 2f, ContextCompat.getColor(view.getContext(), R.color.text_shadow));
    }

    /**
     * The default style runs first, so the given colour replaces the dark default rather than
     * being overwritten by it.
     */
    public static void applyColor(int color, TextView view) {
        applyDefaultStyle(view);
        view.setTextColor(color);
    }

    /**
     * Leading zeros up to the given number of digits, e.g. 7 with 2 digits gives "07".
     */
    public static String padNumber(int value, int digits) {
        // The digit count is a minimum width that includes the sign, e.g. 123 with 2 gives "123"
        // and -5 with 3 gives "-05".
        return String.format(Locale.US, "%0" + digits + "d", value);
    }
}
