/*
 * Starts an AssetImageTask for a single image path or for a board chosen by category or preset
 * images. Exceptions raised while creating or starting the task are only logged, so no listener
 * callback follows them.
 */
package com.evsanix.android.memory.meister.images.assets;

import android.util.Log;

import com.evsanix.android.memory.meister.images.ImageLoader;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;

public class AssetImageLoader implements ImageLoader {

    @Override
    public void load(ImageRequest imageRequest, String imagePath) {

        try {
            // No execute arguments, so the task takes its single-image branch.
            new AssetImageTask(imageRequest, imagePath).execute();
        } catch (Exception ex) {
            Log.e("ImageManager", "Error", ex);
        }
    }

    /**
     * Non-empty presets restore that board; otherwise category is the filter.
     */
    @Override
    public void load(ImageRequest config, String category, LoadedImage... preset) {

        try {
            new AssetImageTask(config, preset).execute(category);
        } catch (Exception ex) {
            Log.e("ImageManager", "Error", ex);
        }
    }

    /**
     * Filter values for AssetImageTask: all turns filtering off, and any other name is matched as
     * a substring of asset file names; names() puts landscape before nature, unlike declaration
     * order.
     */
    public enum ImageCategory {
        all,
        animals,
        nature,
        landscape,
        maritime,
        urban;

        public static String[] names() {
            return new String[]{all.name(), animals.name(), landscape.name(), nature.name(), maritime.name(), urban.name()};
        }
    }

}
