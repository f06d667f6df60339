/*
 * Stores thumbnails as "<id>.png" files in one subfolder of the cache root, so callers can test
 * for one, read it back as a Bitmap, or write raw bytes under a key. The constructor resolves the
 * folder once into tCache, and every method builds its file path from it. Any failure is logged
 * and returned as false or null rather than thrown.
 */
package com.evtelor.spark.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Common base class for caches that store PNG thumbs in a folder under the cache root. */
public abstract class ThumbCache {

    private static final String TAG = "social.ThumbCache";

    // Directory for caching thumbs
    File tCache;

    ThumbCache(String directory) {
        try {
            // Find the root of the cache and create/verify the thumb cache within the root

            File cacheRoot = Cache.getCacheRoot();
            tCache = new File(cacheRoot, directory);

            // mkdirs also creates missing parent folders. Its result is not checked, so a folder
            // that could not be made only shows up later as failed reads or writes.
            if (!tCache.exists()) {
                tCache.mkdirs();
            }

        } catch (Throwable t) {
            Log.error(TAG, "Error instantiating thumb cache: " + directory, t);
        }
    }

    /** Check for the existence of a thumb by the given ID
     *
     *@param id The ID of the thumb to retrieve
     *@return True if the thumb exists in the cache
     */
    public boolean hasThumb(String id) {

        boolean exists = false;

        try {

            // Keys map straight to file names, e.g. id "42" gives tCache/42.png. The id is not
            // escaped, so it must be usable as a file name.
            File thumb = new File(tCache, id + ".png");
            exists = thumb.exists();

        } catch (Throwable t) {
            Log.error(TAG, "hasThumb() error", t);
        }

        return exists;
    }

    /** Fetches a thumb image from the cache by the given ID and returns it in a BitMap
     *
     *@param id The ID of the thumb to retrieve
     *@return A bitmap of the thumb data if it exists, null otherwise
     */
    public Bitmap getThumb(String id) {

        try {

            File thumb = new File(tCache, id + ".png");

            if(thumb.exists()) {

                FileInputStream fis = new FileInputStream(thumb);
                BufferedInputStream bis = new BufferedInputStream(fis);

                // decodeStream returns null for bytes it cannot decode, so an existing but
                // unreadable file also yields null.
                Bitmap bitmap = BitmapFactory.decodeStream(bis);

                bis.close();

                return bitmap;
            }

        } catch (Throwable t) {
            Log.error(TAG, "getThumb() error", t);
        }

        return null;
    }

    /** Save a thumbnail to the cache
     *
     *@param name The name of the file to save
     *@param bytes The actual raw bytes of the image to save
     *@return True if the save succeeded
     */
    public boolean saveThumb(String name, byte[] bytes) {

        boolean success = false;

        try {

            File thumb = new File(tCache, name + ".png");

            // An older thumb under the same name is removed before the new bytes are written.
            if (thumb.exists()) {
                thumb.delete();
            }

            FileOutputStream fos = new FileOutputStream(thumb);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            // Bytes are written as given, with no check that they are PNG data. A null array
            // throws and is caught, so the method returns false.
            bos.write(bytes);
            bos.flush();
            bos.close();

            // Set only after the close has succeeded, so true means the whole array reached the
            // file.
            success = true;

        } catch (Throwable t) {
            Log.error(TAG, "saveThumb() failed", t);
        }

        return success;
    }
}
