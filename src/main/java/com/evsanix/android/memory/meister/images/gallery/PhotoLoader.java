package com.evsanix.android.memory.meister.images.gallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evsanix.android.memory.meister.images.ImageLoader;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;

import java.io.File;
import java.util.Vector;

/**
 * Loads the device's pictures, grouped into albums by their MediaStore bucket.
 */
public class PhotoLoader implements ImageLoader {

    /**
     * Null until loadAlbums has run once; GalleryLoadTask looks albums up here.
     */
    public static Vector<Album> albums;

    /**
     * Queries the MediaStore on the calling thread and replaces albums before it returns, since
     * GalleryLoadTask reads albums right after the call. The listener may be null.
     */
    public static void loadAlbums(Context context, AlbumListener listener) {

        if (listener != null) {
            listener.onLoadStarted();
        }

        Vector<Album> result = new Vector<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumn);
                String bucket = cursor.getString(bucketColumn);
                if (path == null) {
                    continue;
                }

                Album album = null;
                for (Album candidate : result) {
                    if (TextUtils.equals(candidate.getName(), bucket)) {
                        album = candidate;
                        break;
                    }
                }
                // The first picture of a bucket becomes the cover of its album.
                if (album == null) {
                    album = new Album();
                    album.setName(bucket);
                    album.setCoverPath(path);
                    album.setSortOrder(result.size());
                    result.add(album);
                }

                Photo photo = new Photo();
                photo.setPath(path);
                photo.setIndex(album.getImages().size());
                photo.setTitle(new File(path).getName());
                album.getImages().add(photo);
            }
            cursor.close();
        }

        Log.i("PhotoLoader", "found " + result.size() + " albums");
        albums = result;

        if (listener != null) {
            listener.onAlbumsLoaded(albums);
        }
    }

    /**
     * Reloads the albums and returns their labels, "name(count)", as GalleryLoadTask matches them.
     */
    public static String[] listPhotos(Context context) {
        loadAlbums(context, null);
        String[] result = new String[albums.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = albums.get(i).toString();
        }
        return result;
    }

    /**
     * execute() with no arguments selects single-image mode, which decodes imagePath as a file.
     */
    @Override
    public void load(ImageRequest imageRequest, String imagePath) {

        try {
            new GalleryLoadTask(imageRequest, imagePath).execute();
        } catch (Exception ex) {
            Log.e("ImageManager", "Error", ex);
        }
    }

    /**
     * album is the label from listPhotos. GalleryLoadTask takes no presets, so a board is always
     * dealt fresh from the album.
     */
    @Override
    public void load(ImageRequest config, String album, LoadedImage... preset) {

        try {
            new GalleryLoadTask(config).execute(album);
        } catch (Exception ex) {
            Log.e("ImageManager", "Error", ex);
        }
    }

}
