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
        width = height = -1;
        this.keepAspect = keepAspect;
        this.resourceId = resourceId;


        Integer w = null, h = null;
        if(ratio > 0) {
            h = height = (int)((float)ScreenSize.getMinScreenDimension(context)*ratio);
            w = keepAspect ? height : null;
        } else {
            w = width = (int)((float)ScreenSize.getMaxScreenDimension(context)*scale);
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
        measuredWidth = width;
        measuredHeight = height;
    }

    protected void readAttributes(Context context, AttributeSet attrs) {

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MySpinnerView, 0, 0);

        float scale = a.getFloat(10, AppSettings.defaultScale);
        float ratio = a.getFloat(1, 0.0f);
        boolean keepAspect = a.getBoolean(8, true);
        boolean noReflection = a.getBoolean(5, false);
        boolean noBackground = a.getBoolean(6, false);
        int resourceId = a.getResourceId(3, -1);
        a.recycle();
        setup(context, resourceId, scale, ratio, keepAspect, noReflection, noBackground);
    }


    public void applyOffState(boolean off) {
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
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int resultingWidth = measuredWidth;
        int resultingHeight = measuredHeight;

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

    // applies an off state (grayed out) when disabled or the on state (the bright image) when enabled
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(bitmap != null) {
            applyOffState(!enabled);
        }
    }

    @Override
    public void setSizeChangeable(boolean v) {
        this.sizeChangeable = v;
    }
}
