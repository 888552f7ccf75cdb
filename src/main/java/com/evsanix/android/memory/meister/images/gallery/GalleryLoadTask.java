/*
 * Decodes device photo files for one image or a paired board on a background thread and hands them
 * to the request's listener. Board photos come from the album in the static PhotoLoader.albums
 * whose toString equals the filter; if that list is null, loadAlbums runs first. Selection against
 * usedPaths, pairing, shuffling and null-on-failure follow the same steps as AssetImageTask,
 * without preset restore or a category filter.
 */
package com.evsanix.android.memory.meister.images.gallery;

import android.os.AsyncTask;
import android.util.Log;

import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GalleryLoadTask extends AsyncTask<String, Void, LoadedImage[]> {

    ImageRequest config;
    String imagePath;

    /**
     * Only the first argument is kept, as the single-image path; with no arguments the path is
     * null.
     */
    public GalleryLoadTask(ImageRequest config, String... args) {
        this.config = config;
        if (args == null || args.length == 0) {
            this.imagePath = null;
        } else {
            this.imagePath = args[0];
        }
    }

    /**
     * decodeFolderImage takes two separate streams over the same file. The target size is
     * maxScreenDimension/columnsDivisor by minScreenDimension/rowsDivisor, truncated to int.
     */
    private LoadedImage decodeImage(String path, double columnsDivisor, double rowsDivisor) throws IOException {
        try (InputStream boundsStream = new FileInputStream(path); InputStream imageStream = new FileInputStream(path)) {
            BitmapUtil.ScaledBitmap scaledBitmap = BitmapUtil.decodeFolderImage(boundsStream, imageStream, (int) (config.maxScreenDimension / columnsDivisor), (int) (config.minScreenDimension / rowsDivisor));
            return new LoadedImage(scaledBitmap.bitmap, path, scaledBitmap.flipped);
        }
    }

    /**
     * One element goes to onImageLoaded; null from any failure and any other length go to
     * onImagesLoaded.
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

        // loadAlbums is called when the static album list is still null, before that list is read
        // below.
        if (PhotoLoader.albums == null) {
            PhotoLoader.loadAlbums(config.context, null);
        }

        // Computed outside the try: a board with no cells gives 6.0/0, which is Infinity for a
        // double rather than an exception; 4x4 gives 0.375.
        double delta = 6.0 / (config.boardColumns * config.boardRows);

        try {

            String[] imageFiles;

            // Without a filter, decode the one file at imagePath at half of the max and min screen dimensions.
            if (filters == null || filters.length == 0) {

                result = new LoadedImage[1];
                result[0] = decodeImage(this.imagePath, 2, 2);

            } else {


                Log.i("GalleryLoadImageTask", "try to load " + filters[0]);

                imageFiles = null;
                for (int i = 0; i < PhotoLoader.albums.size(); i++) {
                    Album album = PhotoLoader.albums.get(i);
                    // The filter must match name plus photo count, such as Holiday(12); the first
                    // matching album wins.
                    if (album.toString().equals(filters[0])) {
                        imageFiles = new String[album.getImages().size()];
                        for (int k = 0; k < imageFiles.length; k++) {
                            imageFiles[k] = album.getImages().get(k).getPath();
                        }
                        Log.i("GalleryLoadImageTask", "found " + imageFiles.length
                                + " images for album: " + filters[0]);

                        Collections.shuffle(Arrays.asList(imageFiles));
                        break;
                    }
                }

                // Integer division drops an odd cell: a 3x3 board gives 4 pairs.
                int imageCount = (config.boardColumns * config.boardRows) / 2;

                // If no album matched, imageFiles is still null and this call throws, so the
                // result becomes null.
                Collections.shuffle(Arrays.asList(imageFiles));

                if (config.usedPaths == null) {
                    config.usedPaths = new ArrayList<>();
                }

                // Files already used on this request are dropped; used ones come back only to fill
                // a shortfall.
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

                    // sometimes we need a little refilling
                    int index = 0;
                    // Adds used paths cyclically with about even odds per pass until imageCount is
                    // reached; the list is non-empty here, so the modulo never divides by zero.
                    while (tempList.size() < imageCount) {

                        if (Math.random() > 0.5) {
                            tempList.add(config.usedPaths.get(index % config.usedPaths.size()));
                        }
                        index++;
                    }

                    // reduce the used list to be recycled on the next run
                    config.usedPaths.removeAll(tempList);
                    // Fresh files come first, then refills, and the decode loop takes them in that
                    // order.
                    imageFiles = tempList.toArray(new String[0]);
                }

                result = new LoadedImage[imageCount * 2];

                // decode fresh images
                for (int i = 0; i < imageCount; i++) {
                    // Wraps when there are fewer files than pairs, repeating photos; an empty
                    // album makes the modulo throw, so the result is null.
                    String path = imageFiles[i % imageFiles.length];
                    // Recorded so that the next board on this request avoids this path.
                    config.usedPaths.add(path);
                    // Example: 4x4 board, screen dimensions 1080 and 1920 give 1080/4.375 = 246 by
                    // 1920/5.375 = 357.
                    result[i] = decodeImage(path, config.boardColumns + delta, 1 + (config.boardRows + delta));
                }
                // pairs of images identical
                for (int i = 0; i < imageCount; i++) {
                    // The copies fill the second half and share bitmaps, so each decoded entry
                    // appears twice.
                    result[i + imageCount] = new LoadedImage(result[i].bitmap, result[i].path, result[i].lazy);
                }
                // Arrays.asList writes through, so this shuffles the result array itself.
                Collections.shuffle(Arrays.asList(result));
            }

        } catch (Exception ex) {
            // A failure delivers null, never a partly filled result.
            Log.e("GalleryLoadImageTask", "error: " + ex.getMessage());
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    protected LoadedImage[] doInBackground(String[] objects) {
        return loadImages(objects);
    }

    @Override
    protected void onPostExecute(LoadedImage[] bitmaps) {
        deliverResult(bitmaps);
    }
}
