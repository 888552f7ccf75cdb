/*
 * Button that swaps between an on image, taken from the normal image attribute, and a separate off
 * image decoded at the same size; in the off state applyOffState also shows the off image in
 * grayscale.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;

/*
 * custom button with on/off state indicator
 */
public class ImageOnOffButton extends ImageButton {
    /**
     * Assigned from readAttributes while the superclass constructor runs, so they must stay
     * without initializers.
     */
    Bitmap onBitmap, offBitmap;

    public ImageOnOffButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    // reads the off image in addition to the normal attributes
    protected void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MySpinnerView, 0, 0);
        // The off image and reflection flag are read before super.readAttributes, which runs setup
        // and so sets the bitmap, width and height used just below.
        int offResourceId = a.getResourceId(R.styleable.MySpinnerView_offImage, -1);
        boolean noReflection = a.getBoolean(R.styleable.MySpinnerView_noReflection, false);
        a.recycle();
        super.readAttributes(context, attrs);
        onBitmap = bitmap;
        if (offResourceId != -1) {
            offBitmap = BitmapUtil.decodeResourceScaled(getResources(), offResourceId, width, height);
            if (!noReflection) {
                offBitmap = BitmapUtil.addReflection(offBitmap);
            }
        }
    }

    // sets the state to off or on
    public void setOff(boolean off) {
        // bitmap is switched first so that applyOffState draws the matching image, grayscaled when
        // off.
        bitmap = off ? offBitmap : onBitmap;
        applyOffState(off);
    }

    public boolean isOffState() {
        return isOff();
    }

}
