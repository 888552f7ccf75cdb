/*
 * Wraps a string ArrayAdapter so that both the closed spinner row and each drop-down row get the
 * TextViewStyler default style and a white background. The row resource must produce a TextView,
 * because the view from the base adapter is cast to one.
 */
package com.evsanix.android.memory.meister.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsanix.android.memory.meister.decoding.TextViewStyler;

/**
 * This class turns an ArrayAdapter of strings into a Layout with custom
 * colors.
 */
public class TintedArrayAdapter extends ArrayAdapter<String> {
    public TintedArrayAdapter(final Context context, final int resource, final String[] objects) {
        super(context, resource, objects);
    }

    /**
     * Styles each drop-down row the same way as the collapsed row in getView.
     */
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        TextViewStyler.applyDefaultStyle(view);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        TextViewStyler.applyDefaultStyle(view);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }
}
