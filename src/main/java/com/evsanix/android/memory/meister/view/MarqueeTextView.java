/*
 * A single-line text view that sets itself up in both constructors to scroll text that doesn't fit
 * as a repeating marquee.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single line text view that scrolls its text as a marquee.
 */
public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context) {
        super(context);
        configureMarquee();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureMarquee();
    }
    /**
     * An Android marquee only scrolls while the view is selected, so the view is made focusable
     * and selected here rather than waiting for user focus.
     */
    private void configureMarquee() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(10000);
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setSelected(true);
    }
}
