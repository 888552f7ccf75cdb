/*
 * Loads either one image by path, or a board by filter or preset images.
 */
package com.evsanix.android.memory.meister.images;

import com.evsanix.android.memory.meister.ConfigException;

public interface ImageLoader {
    void load(ImageRequest config, String imagePath);

    void load(ImageRequest config, String filter, LoadedImage... presetImages)throws ConfigException;
}
