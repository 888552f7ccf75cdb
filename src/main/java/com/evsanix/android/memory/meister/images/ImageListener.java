/*
 * Callback that receives either one decoded image or a whole decoded board.
 */
package com.evsanix.android.memory.meister.images;

public interface ImageListener {

    void onImageLoaded(ImageRequest config, LoadedImage image);

    void onImagesLoaded(ImageRequest config, LoadedImage[] images);
}
