/*
 * Decodes images from the myimages asset folder on an AsyncTask background thread and hands them
 * to the request's listener on the main thread. Non-empty presets are re-decoded to rebuild a
 * saved board. With neither presets nor filters, the single imagePath is decoded. Otherwise a
 * filtered, shuffled board is picked, steered away from the request's usedPaths, decoded once per
 * pair and duplicated, and each board load reads and updates that shared list. Any exception
 * produces a null result.
 */
package com.evsanix.android.memory.meister.images.assets;

import android.os.AsyncTask;
import android.util.Log;

import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetImageTask extends AsyncTask<String, Void, LoadedImage[]> {

    ImageRequest config;
    /**
     * Set only by the varargs constructor; when it has elements, loadImages ignores the filters
     * and rebuilds these images.
     */
    LoadedImage[] presetImages;
    String imagePath;

    public AssetImageTask(ImageRequest config, String imagePath) {
        this.config = config;
        this.imagePath = imagePath;
        this.presetImages = null;
    }

    public AssetImageTask(ImageRequest config, LoadedImage... presetImages) {
        this.config = config;
        this.imagePath = null;
        this.presetImages = presetImages;
    }

    /**
     * decodeFolderImage takes two separate streams over the same asset. The target size is
     * maxScreenDimension/columnsDivisor by minScreenDimension/rowsDivisor, truncated to int.
     */
    private LoadedImage decodeAsset(String imagePath, double columnsDivisor, double rowsDivisor) throws IOException {
        Log.i("ImageLoadTask", "load image from " + imagePath);
        try (InputStream boundsStream = config.context.getAssets().open("myimages/" + imagePath);
             InputStream imageStream = config.context.getAssets().open("myimages/" + imagePath)) {
            BitmapUtil.ScaledBitmap scaledBitmap = BitmapUtil.decodeFolderImage(boundsStream, imageStream, (int) (config.maxScreenDimension / columnsDivisor), (int) (config.minScreenDimension / rowsDivisor));
            return new LoadedImage(scaledBitmap.bitmap, imagePath, scaledBitmap.flipped);
        }
    }

    /**
     * A one-element result goes to onImageLoaded; null, including every failure, and any other
     * length go to onImagesLoaded.
     */
    protected void deliverResult(LoadedImage[] result) {
        if (result != null && result.length == 1) {
            config.listener.onImageLoaded(config, result[0]);
        } else {
            config.listener.onImagesLoaded(config, result);
        }
    }

    protected LoadedImage[] loadImages(String... filters) {

        LoadedImage[] result = null;

        try {

            String[] imageFiles;
            if (presetImages != null && presetImages.length > 0) {
                Log.i("ImageLoadTask", "load from predefined set " + presetImages.length);
                Map<String, LoadedImage> loadedImages = new HashMap<>();
                result = new LoadedImage[presetImages.length];
                for (int i = 0; i < presetImages.length; i++) {
                    LoadedImage preset = presetImages[i];
                    LoadedImage duplicate;
                    // Each distinct path is decoded once; a repeat, such as the second card of a
                    // pair, gets a new LoadedImage sharing the first bitmap.
                    if (!loadedImages.keySet().contains(preset.path)) {
                        // Presets decode at max/(columns+1) by min/(rows+1): a 4x4 board with 1920
                        // and 1080 gives 384 by 216.
                        duplicate = decodeAsset(preset.path, config.boardColumns + 1, config.boardRows + 1);
                        loadedImages.put(preset.path, duplicate);
                    } else {
                        LoadedImage pick = loadedImages.get(preset.path);
                        duplicate = new LoadedImage(pick.bitmap, pick.path, pick.lazy);
                    }
                    // The preset's flipped flag replaces whatever the decode produced.
                    duplicate.flipped = preset.flipped;
                    result[i] = duplicate;
                }

            } else if (filters == null || filters.length == 0) {
                // With no presets and no filter, decode imagePath at half of the max and min screen dimensions.
                Log.i("ImageLoadTask", "load single image from " + imagePath);
                result = new LoadedImage[1];
                result[0] = decodeAsset(this.imagePath, 2, 2);
            } else {

                imageFiles = config.context.getAssets().list("myimages");

                // Only filters[0] is used; all keeps every asset, and any other value keeps names
                // containing it as a substring.
                if (!filters[0].equals(AssetImageLoader.ImageCategory.all.name())) {
                    List<String> temp = new ArrayList<>();
                    for (String image : imageFiles) {
                        if (image.contains(filters[0])) {
                            temp.add(image);

                        }
                    }
                    imageFiles = temp.toArray(new String[0]);
                }


                // Integer division: a 5x3 board gives 7 pairs and 14 images, one fewer than its
                // cells.
                int imageCount = (config.boardColumns * config.boardRows) / 2;

                // Arrays.asList writes through to the array, so this shuffles imageFiles in place.
                Collections.shuffle(Arrays.asList(imageFiles));

                // A null list is replaced on the shared request, so later loads see the paths
                // recorded here.
                if (config.usedPaths == null) {
                    config.usedPaths = new ArrayList<>();
                }

                // With earlier paths recorded, fresh files are preferred, and old ones only make
                // up a shortfall.
                if (config.usedPaths.size() != 0) {
                    List<String> tempList = new ArrayList<>();
                    for (String newImage : imageFiles) {
                        boolean found = false;
                        for (String oldImage : config.usedPaths) {
                            if (newImage.equals(oldImage)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            tempList.add(newImage);
                        }
                    }
                    if (imageFiles.length != tempList.size()) {
                        Log.i("ImageLoadTask", " had to out filter " + (imageFiles.length - tempList.size()) + " old images ");
                    }

                    // sometimes we need a little refilling
                    int index = 0;
                    if (tempList.size() < imageCount) {
                        Log.i("ImageLoadTask", " have to refill " + (imageCount - tempList.size()) + " images from the prev list");
                        // Each pass adds the used path at index modulo the list size with about
                        // even odds, looping until enough are added, which can repeat paths.
                        while (tempList.size() < imageCount) {

                            if (Math.random() > 0.5) {
                                tempList.add(config.usedPaths.get(index % config.usedPaths.size()));
                            }
                            index++;
                        }
                    }

                    // reduce the used list to be recycled on the next run
                    config.usedPaths.removeAll(tempList);
                    // Fresh files come first, then refills, and the decode loop takes them in that
                    // order.
                    imageFiles = tempList.toArray(new String[0]);
                }

                Log.i("ImageLoadTask", "found " + imageFiles.length + " images for filter: " + filters[0]);

                result = new LoadedImage[imageCount * 2];

                // Shrinks the decode size slightly per board: 6 divided by the cell count, 0.375
                // on 4x4.
                double delta = 6.0 / (config.boardColumns * config.boardRows);

                // decode fresh images
                for (int i = 0; i < imageCount; i++) {
                    // Wraps when there are fewer files than pairs, repeating pictures across
                    // pairs; an empty array makes the modulo throw ArithmeticException, ending in
                    // a null result.
                    String path = imageFiles[i % imageFiles.length];
                    // Every picked path is recorded so that the next board on this request avoids
                    // it.
                    config.usedPaths.add(path);
                    // On 4x4 with max 1920 and min 1080, this decodes at 1920/4.375 = 438 by
                    // 1080/5.375 = 200.
                    result[i] = decodeAsset(path, config.boardColumns + delta, 1 + (config.boardRows + delta));
                }
                // pairs of images identical
                for (int i = 0; i < imageCount; i++) {
                    // The second half copies the first and shares its bitmaps, so each decoded
                    // entry appears twice before the shuffle mixes positions.
                    result[i + imageCount] = new LoadedImage(result[i].bitmap, result[i].path, result[i].lazy);
                }

                Collections.shuffle(Arrays.asList(result));

                Log.i("ImageLoadTask", "loaded " + result.length + " images for filter: " + filters[0] + " cols.:" + config.boardColumns + " rows:" + config.boardRows);
            }


        } catch (Exception ex) {
            // A failure delivers null, never a partly filled result.
            Log.e("ImageLoadTask", "error:" + ex.getMessage());
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Runs on AsyncTask's background thread, with the execute arguments as the filters.
     */
    @Override
    protected LoadedImage[] doInBackground(String[] objects) {
        return loadImages(objects);
    }

    /**
     * Runs on the main thread, so listener callbacks arrive there.
     */
    @Override
    protected void onPostExecute(LoadedImage[] bitmaps) {
        deliverResult(bitmaps);
    }
}
