/*
 * Downloads and decodes the pictures for a memory board on a background AsyncTask, then hands them
 * to the request's listener on the main thread. loadImages picks one of three inputs: preset
 * images, whose paths are downloaded again; a single path for a 1 x 1 board; or a list of
 * candidate paths, from which half the board's cell count is downloaded and each picture is then
 * duplicated into a pair. Every download goes through downloadImage, which opens two connections
 * via openConnection and decodes at a size derived from the board dimensions. The request's
 * usedPaths list is read and rewritten here, so later boards favour pictures not shown before.
 */
package com.evsanix.android.memory.meister.images.web;

import android.os.AsyncTask;
import android.util.Log;

import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageDownloadTask extends AsyncTask<String, Void, LoadedImage[]> {

    /**
     * Supplies the board size, screen dimensions and listener, and holds the usedPaths list that
     * loadImages reads and rewrites.
     */
    ImageRequest request;

    String url;

    /**
     * When no presets are passed, Java varargs make this an empty array, so loadImages falls
     * through to the path branches.
     */
    LoadedImage[] presetImages;

    public ImageDownloadTask(ImageRequest request, LoadedImage... presets) {
        this.request = request;
        this.url = null;
        this.presetImages = presets;
    }

    private LoadedImage downloadImage(String pathFinal, double colOffset, double rowOffset) {
        try {
            // Two separate connections to the same URL give two fresh streams of the image, passed
            // as the first and second inputs to decodeFolderImage; any failure is logged and
            // yields null.
            HttpURLConnection connectionScaling = openConnection(pathFinal);
            InputStream boundingsStream = connectionScaling.getInputStream();
            HttpURLConnection connectionFinal = openConnection(pathFinal);
            InputStream finalStream = connectionFinal.getInputStream();

            // The target size is the max and min screen dimensions divided by the offsets. For example, 900
            // with an offset of 4.5 gives 200.
            BitmapUtil.ScaledBitmap scaled = BitmapUtil.decodeFolderImage(boundingsStream, finalStream, (int) (request.maxScreenDimension / colOffset),
                    (int) (request.minScreenDimension / rowOffset));
            connectionScaling.disconnect();
            connectionFinal.disconnect();
            return new LoadedImage(scaled.bitmap, pathFinal, scaled.flipped);
        } catch (Exception e) {
            Log.e("Error", "problem occured!", e);
            e.printStackTrace();
        }
        return null;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        URL myFileUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();

        conn.setDoInput(true);
        conn.connect();
        return conn;
    }

    protected void deliverResults(LoadedImage[] results) {
        // A one-element array goes to onImageLoaded; any other length, and a null result, goes to
        // onImagesLoaded.
        if (results != null && results.length == 1) {
            this.request.listener.onImageLoaded(this.request, results[0]);
        } else {
            this.request.listener.onImagesLoaded(this.request, results);
        }
    }

    /**
     * Returns null when there are neither presets nor paths, or when a board picture fails.
     */
    protected LoadedImage[] loadImages(String... pathsArray) {
        LoadedImage[] result = null;
        try {
            // Widens each offset so the target size is a bit below screen size divided by cell
            // count; a 4 x 4 board gives 6/16 = 0.375, so offsets of 4.375 and 5.375, and a max
            // dimension of 1750 then targets 400 pixels.
            double slack = 6d / (request.boardColumns * request.boardRows);
            if (this.presetImages != null && this.presetImages.length > 0) {
                // optional set already created
                Log.i("WebDownloadTask", "load from predefined set " + this.presetImages.length);
                Map<String, LoadedImage> alreadyDown = new HashMap<String, LoadedImage>();
                result = new LoadedImage[this.presetImages.length];
                for (int i = 0; i < this.presetImages.length; i++) {
                    LoadedImage pre = this.presetImages[i];
                    LoadedImage used;
                    // Each distinct preset path is downloaded once; later presets with the same
                    // path reuse the cached bitmap in a new LoadedImage, so each slot carries its
                    // own flipped value.
                    if (!alreadyDown.keySet().contains(pre.path)) {
                        used = downloadImage(pre.path, request.boardColumns + slack, request.boardRows + slack + 1);
                        alreadyDown.put(pre.path, used);
                    } else {
                        used = alreadyDown.get(pre.path);
                        used = new LoadedImage(used.bitmap, used.path, used.lazy);
                    }
                    // flipped comes from the preset, replacing the value that decoding reported.
                    used.flipped = pre.flipped;
                    result[i] = used;
                }
            } else if (pathsArray != null && pathsArray.length == 1 && request.boardColumns * request.boardRows == 1) {
                // A 1 x 1 request downloads its one path at half of the max and min screen dimensions.
                Log.i("WebDownloadTask", "load single image from " + pathsArray[0]);
                result = new LoadedImage[1];
                result[0] = downloadImage(pathsArray[0], 2, 2);
            } else if (pathsArray != null && pathsArray.length > 0) {
                Log.i("WebDownloadTask", "doInBackground() got: " + pathsArray.length);
                // Integer division: a 4 x 4 board needs 8 uniques and fills 16 results, while a 3
                // x 3 board needs 4 and fills only 8.
                int neededUniques = ((request.boardColumns * request.boardRows) / 2);
                List<String> paths = Arrays.asList(pathsArray);
                // Arrays.asList is backed by pathsArray, so this reorders the array itself, which
                // both the fresh-path scan and the download loop then read.
                Collections.shuffle(paths);
                // check for uniques
                if (request.usedPaths == null) {
                    request.usedPaths = new ArrayList<>();
                }
                // When earlier paths exist, paths not used before are preferred. alreadyUsed is set
                // when a path is already in usedPaths.
                if (request.usedPaths.size() != 0) {
                    // first check for fresh paths
                    List<String> fresh = new ArrayList<>();
                    for (String path : pathsArray) {
                        boolean alreadyUsed = false;
                        for (String used : request.usedPaths) {
                            if (path.equals(used)) {
                                alreadyUsed = true;
                                break;
                            }
                        }
                        if (!alreadyUsed) {
                            fresh.add(path);
                        }
                    }
                    // top up with randomly picked, previously used images
                    for (int i = 0; fresh.size() < neededUniques; i++) {
                        if (Math.random() > 0.5) {
                            String newPath = request.usedPaths.get(i % request.usedPaths.size());
                            fresh.add(newPath);
                        }
                    }
                    // drop the chosen paths from the used list, they are added again below
                    request.usedPaths.removeAll(fresh);

                    // From here pathsArray holds the fresh paths first, in shuffled order,
                    // followed by any top-ups.
                    pathsArray = fresh.toArray(new String[]{});
                }
                // finally download all images
                result = new LoadedImage[neededUniques * 2];
                for (int i = 0; i < neededUniques; i++) {
                    // The modulo repeats paths when too few exist: 3 paths for 8 uniques give
                    // indices 0, 1, 2, 0, 1, 2, 0, 1.
                    String pathFinal = pathsArray[i % pathsArray.length];
                    request.usedPaths.add(pathFinal);

                    LoadedImage image = downloadImage(pathFinal, request.boardColumns + slack, request.boardRows + slack + 1);
                    result[i] = image;
                }
                // duplicate unique paths
                for (int i = 0; i < neededUniques; i++) {
                    // Each pair shares one bitmap but has separate LoadedImage objects; a null
                    // download makes this throw, and the catch below returns null.
                    result[neededUniques + i] = new LoadedImage(result[i].bitmap, result[i].path, result[i].lazy);
                }
                // Shuffles result in place through the backing list, spreading the pairs across
                // the board.
                Collections.shuffle(Arrays.asList(result));
            }
        } catch (Exception e) {
            // a picture that failed to download fails the whole board
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected LoadedImage[] doInBackground(String... urls) {
        // Runs on the AsyncTask worker thread, which keeps network and decoding work off the main
        // thread.
        return loadImages(urls);
    }

    @Override
    protected void onPostExecute(LoadedImage[] imagesArray) {
        // Runs on the main thread after doInBackground finishes, where the listener is called.
        deliverResults(imagesArray);
    }
}
