/*
 * Text button that can carry a background image scaled from the larger screen side with a
 * reflection added, and that reports that size from onMeasure within the parent's limits;
 * disabling it grays the background.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.decoding.ScreenSize;

// shows either plain text button or a button with background image
public class MyButton extends AppCompatButton implements SizeChangeable {
    boolean keepAspect, sizeChangeable = false;
    int baseSize, imageHeight, width, height, backgroundResId;
    Bitmap background;

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MySpinnerView, 0, 0);

        keepAspect = a.getBoolean(R.styleable.MySpinnerView_keepAspect, true);
        float scale = a.getFloat(R.styleable.MySpinnerView_scale, AppSettings.defaultScale);

        backgroundResId = a.getResourceId(R.styleable.MySpinnerView_image, -1);
        a.recycle();
        // Example: a 1920 px larger side and scale 0.1 give baseSize 192; with keepAspect the
        // decode height target is also 192, otherwise null. Height follows the decoded bitmap,
        // reflection included, or equals baseSize without an image.
        baseSize = (int) (ScreenSize.getMaxScreenDimension(context) * scale);
        Integer h = keepAspect ? baseSize : null;
        if (backgroundResId != -1) {
            background = BitmapUtil.decodeResourceScaled(getResources(), backgroundResId, baseSize, h);
            // A reflection is always added here; this class reads no noReflection attribute.
            background = BitmapUtil.addReflection(background);
            imageHeight = background.getHeight();
            setBackground(new BitmapDrawable(getResources(), background));
        } else {
            imageHeight = baseSize;
        }
        width = baseSize;
        height = imageHeight;
    }

    // shows the background image grayed out or in its normal colors
    public void setDimmed(boolean dimmed) {
        // Each call wraps a new drawable around background or its grayscale copy, so it needs a
        // background bitmap, which setEnabled checks before calling.
        setBackground(dimmed ? new BitmapDrawable(getResources(), BitmapUtil.toGrayscale(background)) : new BitmapDrawable(getResources(), background));
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        setSizeChangeable(false);
        // Resets the measured size to the stored width and height.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int resultingWidth = width;
        int resultingHeight = height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY uses the parent's size, AT_MOST caps the stored size, and UNSPECIFIED keeps it,
        // as in ImageButton.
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

    public void setBackground(int newResourceId) {
        backgroundResId = newResourceId;
        // Decodes the new resource at the current width and height and adds no reflection.
        background = BitmapUtil.decodeResourceScaled(getResources(), backgroundResId, width, height);
        // This calls the framework's Drawable overload, not this int overload.
        setBackground(new BitmapDrawable(getResources(), background));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (background != null) {
            setDimmed(!enabled);
        }
    }

    @Override
    public void setSizeChangeable(boolean changeable) {
        this.sizeChangeable = changeable;
    }
}
