/*
 * Holds a named album of Photo entries with a cover path and sort order. The photo list is created
 * on first access, and toString yields the name plus the photo count, such as Camera(3).
 */
package com.evsanix.android.memory.meister.images.gallery;

import java.util.Vector;

public class Album {

    private Vector<Photo> images;
    private String name;
    private String coverPath;
    private int sortOrder;

    public String getName() {
        return name;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector<Photo> getImages() {
        if (images == null) {
            images = new Vector<>();
        }
        return images;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /**
     * GalleryLoadTask matches its filter against this exact string.
     */
    @Override
    public String toString() {
        return getName() + "(" + getImages().size() + ")";
    }
}
