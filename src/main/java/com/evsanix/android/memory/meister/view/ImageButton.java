/*
 * Image button that sizes itself from the screen and XML attributes, decodes its image at that
 * size with an optional reflection, and reports that size in onMeasure within the parent's limits.
 * The constructor reads the styled attributes and calls setup, and subclasses override
 * readAttributes to read more around that call. Disabling the button shows a grayscale image while
 * the original bitmap is kept for re-enabling.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.decoding.ScreenSize;

public class ImageButton extends AppCompatImageButton implements SizeChangeable {
    boolean off = false, sizeChangeable = false, keepAspect;
    int measuredWidth, measuredHeight, width, height, resourceId;
    Bitmap bitmap;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public void setup(Context context, int resourceId, float scale, float ratio, boolean keepAspect, boolean noReflection, boolean noBackground) {
        setBackground(null);
        // -1 marks a side not yet known; the branch below fills only one side, and the other is
        // taken from the decoded bitmap or, without an image, copied from the known side.
        width = height = -1;
        this.keepAspect = keepAspect;
        this.resourceId = resourceId;


        Integer w = null, h = null;
        // ratio > 0 sets the height from the smaller screen side, otherwise the width comes from
        // the larger side; e.g. a 1080 px smaller side and ratio 0.2 give height 216, and with
        // keepAspect the decode width is also 216. Without keepAspect the other target is passed
        // as null.
        if(ratio > 0) {
            h = height = (int)(ScreenSize.getMinScreenDimension(context)*ratio);
            w = keepAspect ? height : null;
        } else {
            w = width = (int)(ScreenSize.getMaxScreenDimension(context)*scale);
            h = keepAspect ? width : null;
        }

        if (resourceId != -1) {
            bitmap = BitmapUtil.decodeResourceScaled(getResources(), resourceId, w, h);
            if (!noReflection) {
                bitmap = BitmapUtil.addReflection(bitmap);
            }
            if(height < 0) {
                height = bitmap.getHeight();
            }
            if(width < 0) {
                width = bitmap.getWidth();
            }
            setImageBitmap(bitmap);
        } else {
            if(height < 0) {
                height = width;
            }
            if(width < 0) {
                width = height;
            }
            if (!noBackground) {
                setBackground(ContextCompat.getDrawable(context, R.drawable.dialog_full_holo_light_mod));
            }
        }
        // These are the sizes onMeasure and clearAnimation report.
        measuredWidth = width;
        measuredHeight = height;
    }

    protected void readAttributes(Context context, AttributeSet attrs) {

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MySpinnerView, 0, 0);

        // Defaults: ratio 0 selects the scale path, keepAspect is on, reflection and background
        // are shown, and -1 means no image resource.
        float scale = a.getFloat(R.styleable.MySpinnerView_scale, AppSettings.defaultScale);
        float ratio = a.getFloat(R.styleable.MySpinnerView_ratio, 0.0f);
        boolean keepAspect = a.getBoolean(R.styleable.MySpinnerView_keepAspect, true);
        boolean noReflection = a.getBoolean(R.styleable.MySpinnerView_noReflection, false);
        boolean noBackground = a.getBoolean(R.styleable.MySpinnerView_noBackground, false);
        int resourceId = a.getResourceId(R.styleable.MySpinnerView_image, -1);
        a.recycle();
        setup(context, resourceId, scale, ratio, keepAspect, noReflection, noBackground);
    }


    public void applyOffState(boolean off) {
        // bitmap itself is left as is, so passing false shows the original image again.
        setImageBitmap(off ? BitmapUtil.toGrayscale(bitmap) : bitmap);
        this.off = off;;
    }

    public boolean isOff() {
        return this.off;
    }


    @Override
    public void clearAnimation() {
        super.clearAnimation();
        setSizeChangeable(false);
        // Resets the measured size to the one computed in setup.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int resultingWidth = measuredWidth;
        int resultingHeight = measuredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the stored size, e.g. 300 stored with
        // AT_MOST 200 gives 200, and UNSPECIFIED keeps the stored size.
        if (widthMode == MeasureSpec.EXACTLY) {
            resultingWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            resultingWidth = Math.min(resultingWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            resultingHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            resultingHeight = Math.min(resultingHeight, heightSize);
        }

        setMeasuredDimension(resultingWidth, resultingHeight);
    }

    // applies an off state (grayed out) when disabled or the on state (the bright image) when enabled
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Buttons without an image resource have no bitmap, so only the framework's enabled state
        // changes for them.
        if(bitmap != null) {
            applyOffState(!enabled);
        }
    }

    @Override
    public void setSizeChangeable(boolean changeable) {
        this.sizeChangeable = changeable;
    }
}
