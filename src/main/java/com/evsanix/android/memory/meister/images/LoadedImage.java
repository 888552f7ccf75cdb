/*
 * Pairs a decoded bitmap with its source path and lazy and flipped flags; the loaders make paired
 * copies that share one bitmap.
 */
package com.evsanix.android.memory.meister.images;

import android.graphics.Bitmap;

public class LoadedImage {

    public Bitmap bitmap;
    public String path;
    public boolean lazy;
    public boolean flipped;

    LoadedImage(){

    }

    public LoadedImage(Bitmap bitmap, String path, boolean lazy) {
        this.bitmap = bitmap;
        this.path = path;
        this.lazy = lazy;
        this.flipped = false;
    }
}
