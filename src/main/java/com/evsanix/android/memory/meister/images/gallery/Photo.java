/*
 * Holds one gallery photo's file path, index and title; GalleryLoadTask reads only the path, which
 * it opens as a file.
 */
package com.evsanix.android.memory.meister.images.gallery;

public class Photo {

    private String path;
    private int index;
    private String title;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }


}
