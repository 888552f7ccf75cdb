/*
 * Callbacks marking the start and the end of an album load.
 */
package com.evsanix.android.memory.meister.images.gallery;

import java.util.Vector;

public interface AlbumListener {

    void onLoadStarted();

    void onAlbumsLoaded(Vector<Album> albums);
}
