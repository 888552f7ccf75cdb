/*
 * Carries what a load task reads: context, listener, screen sizes, board shape and earlier paths.
 * The tasks may replace a null usedPaths list and change its contents.
 */
package com.evsanix.android.memory.meister.images;

import android.content.Context;

import java.util.List;

public class ImageRequest {

    public int maxScreenDimension;
    public int minScreenDimension;
    public Context context;
    public ImageListener listener;
    public int boardRows, boardColumns;
    /**
     * Shared across loads: the tasks append each path they pick and remove re-picked ones, so
     * consecutive boards avoid repeats.
     */
    public List<String> usedPaths;

    public ImageRequest(Context context, ImageListener listener, List<String> usedPaths, int maxScreenDimension, int minScreenDimension, int boardRows, int boardColumns) {
        this.context = context;
        this.listener = listener;
        this.maxScreenDimension = maxScreenDimension;
        this.minScreenDimension = minScreenDimension;
        this.boardRows = boardRows;
        this.boardColumns = boardColumns;
        this.usedPaths = usedPaths;
    }
}
