package com.evsanix.android.memory.meister.images;

import android.content.Context;

import java.util.List;

public class ImageRequest {

    public int columns;
    public int rows;
    public Context context;
    public ImageListener listener;
    public int width, height;
    /**
     * May be null; the load tasks then replace it with a new list and append every decoded path.
     */
    public List<String> usedPaths;

    public ImageRequest(Context context, ImageListener listener, List<String> usedPaths, int columns, int rows, int width, int height) {
        this.context = context;
        this.listener = listener;
        this.columns = columns;
        this.rows = rows;
        this.width = width;
        this.height = height;
        this.usedPaths = usedPaths;
    }
}
