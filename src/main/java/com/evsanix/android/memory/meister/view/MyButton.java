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

        keepAspect = a.getBoolean(8, true);
        float scale = a.getFloat(10, AppSettings.defaultScale);

        backgroundResId = a.getResourceId(3, -1);
        a.recycle();
        baseSize = (int) (ScreenSize.getMaxScreenDimension(context) * scale);
        Integer h = keepAspect ? baseSize : null;
        if (backgroundResId != -1) {
            background = BitmapUtil.decodeResourceScaled(getResources(), backgroundResId, baseSize, h);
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
        setBackground(dimmed ? new BitmapDrawable(getResources(), BitmapUtil.toGrayscale(background)) : new BitmapDrawable(getResources(), background));
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        setSizeChangeable(false);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int resultingWidth = width;
        int resultingHeight = height;

        int propMode = MeasureSpec.getMode(widthMeasureSpec);
        int propWidth = MeasureSpec.getSize(widthMeasureSpec);

        int proHmode = MeasureSpec.getMode(heightMeasureSpec);
        int proHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (propMode == MeasureSpec.EXACTLY) {
            resultingWidth = propWidth;
        } else if (propMode == MeasureSpec.AT_MOST) {
            resultingWidth = Math.min(resultingWidth, propWidth);
        }

        if (proHmode == MeasureSpec.EXACTLY) {
            resultingHeight = proHeight;
        } else if (proHmode == MeasureSpec.AT_MOST) {
            resultingHeight = Math.min(resultingHeight, proHeight);
        }

        setMeasuredDimension(resultingWidth, resultingHeight);
    }

    public void setBackground(int newResourceId) {
        backgroundResId = newResourceId;
        background = BitmapUtil.decodeResourceScaled(getResources(), backgroundResId, width, height);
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
    public void setSizeChangeable(boolean v) {
        this.sizeChangeable = v;
    }
}
