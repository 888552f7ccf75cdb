/*
 * A text view that acts as a drop-down: a tap opens an AlertDialog holding a ListView of the
 * adapter's items, and picking one stores the position, closes the dialog, shows the item's text
 * and forwards the choice to an optional OnItemSelectedListener. When built from XML it reads a
 * scale, an optional background image and a reflection flag from the MySpinnerView styleable, and
 * derives its preferred width and height from the screen size. onMeasure reports that preferred
 * size, clamped by the parent's measure spec. setSelection takes the same path as a tap in the
 * list.
 */
package com.evsanix.android.memory.meister.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.decoding.ScreenSize;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;

public class MySpinner extends MarqueeTextView implements AdapterView.OnItemClickListener, SizeChangeable {

    Context context;
    private ListView listView;
    private Dialog dialog;
    AdapterView.OnItemSelectedListener itemSelectedListener;
    int selectedPosition;

    public MySpinner(final Context context) {
        super(context);
        this.context = context;
        initView(null);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
        TextViewStyler.applyShadowedStyle(this);
    }

    /**
     * Preferred size from the XML attributes; both stay 0 when the view is built from code, so it
     * then gets a non-zero size only under EXACTLY specs.
     */
    int width;
    int height;
    boolean sizeChangeable;

    private void initView(AttributeSet attrs) {
        setFocusableInTouchMode(false);
        setFocusable(true);
        if (attrs != null) {
            final TypedArray a;
            a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.MySpinnerView,
                    0, 0);
            // attribute indices within MySpinnerView
            float scale = a.getFloat(R.styleable.MySpinnerView_scale, AppSettings.defaultScale);
            int bgResId = a.getResourceId(R.styleable.MySpinnerView_image, -1);
            // Width is scale times the longer screen side; e.g. scale 0.5 on a 1920 by 1080 screen
            // gives 960.
            width = (int) (ScreenSize.getMaxScreenDimension(context) * scale);
            Integer targetW = width;
            // With an image, height follows the decoded and possibly reflected bitmap; without one
            // it is scale times the shorter screen side.
            if (bgResId != -1) {
                Bitmap bmap = BitmapUtil.decodeResourceScaled(getResources(), bgResId, targetW, width);
                // A true noReflection attribute skips the reflection.
                if (!a.getBoolean(R.styleable.MySpinnerView_noReflection, false)) {
                    bmap = BitmapUtil.addReflection(bmap);
                }
                height = bmap.getHeight();
                Drawable drawable = new BitmapDrawable(getResources(), bmap);
                setBackground(drawable);
            } else {
                height = (int) (ScreenSize.getMinScreenDimension(context) * scale);
            }
            // The TypedArray must be recycled once all attributes are read.
            a.recycle();
        }

        // One ListView is reused by every dialog this spinner opens.
        listView = new ListView(getContext());
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(0xffcccccc);
        listView.setFocusableInTouchMode(false);

        listView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A view can have only one parent, so the list is detached from the previous
                // dialog's container first; addView would otherwise throw.
                if (listView.getParent() != null) {
                    Log.i("MySpinner", "parent " + listView.getParent());
                    ((ViewGroup) listView.getParent()).removeView(listView);
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                builder.setView(listView);

                dialog = builder.create();
                // Requested before show, since window features must be set before the content is
                // installed.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        });

        setSingleLine(true);
        getRootView().requestFocus();
    }

    /**
     * The position is checked only against the item count; null is returned when the adapter has
     * fewer items.
     */
    public Object getSelectedItem() {
        if (listView.getAdapter().getCount() > selectedPosition) {
            return listView.getAdapter().getItem(selectedPosition);
        }
        return null;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored first so getSelectedItem already reflects the choice inside the listener
        // callback.
        selectedPosition = position;

        if (dialog != null) {
            dialog.dismiss();
        }

        // A position past the end shows empty text instead of throwing.
        setText(parent.getAdapter().getCount()>position?parent.getAdapter().getItem(position).toString():"");

        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Starts from the preferred size: EXACTLY replaces it with the parent's size, AT_MOST caps
        // it, and UNSPECIFIED keeps it; e.g. preferred width 960 under AT_MOST 800 measures 800.
        int w = width;
        int h = height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            w = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            w = Math.min(w, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            h = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            h = Math.min(h, heightSize);
        }

        // Replaces the dimensions that super.onMeasure set.
        setMeasuredDimension(w, h);
    }

    public void setAdapter(ArrayAdapter arrayAdapter) {
        listView.setAdapter(arrayAdapter);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    /**
     * Runs the same path as a tap, with this spinner as the clicked view and 0 as the id, so the
     * text updates, the listener fires and any open dialog closes.
     */
    public void setSelection(int position) {
        listView.setSelection(position);
        onItemClick(listView, this, position, 0);

    }

    @Override
    public void setSizeChangeable(boolean changeable) {
        this.sizeChangeable = changeable;
    }
}
