package com.evtelor.spark.os;

import android.content.Context;
import android.os.Environment;

import com.evtelor.spark.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * File caching. Each module gets its own cache directory under the cache
 * root and stores its data as files there. Cache TTL is not enforced.
 * 
 */
public class Cache {

    private static final String TAG = "os.Cache";

    /**
     * Read only by getCacheRoot. init must run before the first getInstance.
     */
    private static Context sContext;

    /**
     * Shared by all instances and resolved on the first construction. If resolution fails it stays
     * null and is retried on the next one.
     */
    private static File cacheRoot;

    private File baseDir;

    /**
     * Constructor sets up the directory structure for caching of data used by
     * the <code>module</code>.
     * 
     * @param module
     *            the calling module, used to decide where to store the cache
     */
    private Cache(Class module) {

        /* app root (if not already set) */
        if (cacheRoot == null) {
            cacheRoot = getCacheRoot();
        }

        try {
            /* create cache dir for module */
            String name = module.getCanonicalName();
            // Uses the simple name, e.g. "com.foo.Weather" becomes "Weather". Modules with the
            // same simple name share a directory. A class with no canonical name ends in the Error
            // below.
            int i = name.lastIndexOf(".");
            name = name.substring(i + 1);

            Log.info(TAG, "Cache created for module: " + name);

            baseDir = new File(cacheRoot, name);
            if (!baseDir.exists()) {
                // mkdir creates a single level, so the cache root must already exist.
                if (baseDir.mkdir()) {
                    Log.info(TAG, "\tin folder: " + baseDir.getCanonicalPath());
                }
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error making module cache directory", t);
        }

        /* verify */
        if (baseDir == null || !baseDir.exists()) {
            // Thrown as an Error, so callers that catch only Exception do not absorb it.
            throw new Error("Could not create cache directory");
        }
    }

    /**
     * Get an instance of the file cache for the provided <code>module</code>.
     * 
     * @param module
     *            the module requesting the cache
     * @return a cache instance that can be used to load and save data
     */
    public static Cache getInstance(Class module) {
        // Creates a new instance on every call. Instances for the same module point at the same
        // directory.
        return new Cache(module);
    }

    /**
     * Init the file cache.
     */
    public static void init(Context appContext) {
        Log.debug(TAG, "Cache service initialized");
        sContext = appContext;
    }

    /**
     * Append data at the end of a cache.
     * 
     * @param name
     *            the cache name to append to
     * @param data
     *            the data to append
     * @param ttl
     *            the time-to-live parameter
     * @return true for a successful save
     */
    public boolean append(String name, byte[] data, int ttl) {
        try {
            File f = new File(baseDir, name);

            // Opened in append mode. A missing file is created first.
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.write(data);
            fos.close();
            Log.debug(TAG, name + " appended, " + data.length
                    + " bytes appended");
            return true;
        } catch (Throwable t) {
            Log.error(TAG, "Error appending cache", t);
        }
        return false;
    }

    /**
     * List all files in the cache.
     * 
     * @return an array of files in the cache
     */
    public File[] list() {
        try {
            File[] files = baseDir.listFiles();
            Log.debug(TAG, "Cache file list retrieved, "
                    + (files != null ? files.length : "null"));
            return files;
        } catch (Throwable t) {
            Log.error(TAG, "Error listing cache", t);
        }
        return null;
    }

    /**
     * Load data from the cache. If cache does not exist, then return null.
     * 
     * @param name
     *            the cache name to look for
     * @return a byte array containing the loaded data
     */
    public byte[] load(String name) {
        try {
            File f = new File(baseDir, name);
            if (f.exists()) {
                // Reads exactly the length seen before opening. The loop is needed because read
                // may return fewer bytes than asked.
                int s = (int) f.length();
                FileInputStream fis = new FileInputStream(f);
                byte[] buffer = new byte[s];
                int offset = 0;
                while (offset < s) {
                    offset += fis.read(buffer, offset, s - offset);
                }
                fis.close();
                Log.debug(TAG, name + " loaded, " + buffer.length
                        + " bytes read");
                return buffer;
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error loading cache", t);
        }
        // Null means either a missing file or a read error. An existing empty file gives a
        // zero-length array.
        return null;
    }

    /**
     * Remove a cache object from the cache.
     * 
     * @param name
     *            the cache name to remove
     * @return true for success
     */
    public boolean remove(String name) {
        try {
            File f = new File(baseDir, name);
            if (f.exists()) {
                // The delete result is ignored, so true is returned even if the file stays or
                // never existed.
                f.delete();
            }
            Log.debug(TAG, "Cache file[" + name + "] removed");
            return true;
        } catch (Throwable t) {
            Log.error(TAG, "Error removing cache", t);
        }
        return false;
    }

    /**
     * Save an object to the cache.
     * 
     * @param name
     *            the name of the object to cache
     * @param data
     *            the actual data of the object
     * @param ttl
     *            the time-to-live paramater
     * @return true for a successful save
     */
    public boolean save(String name, byte[] data, int ttl) {
        try {
            File f = new File(baseDir, name);

            if (f.exists())
                f.delete();

            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.close();
            Log.debug(TAG, "Cache file [" + name + "] saved, " + data.length
                    + " bytes written");
            return true;
        } catch (Throwable t) {
            Log.error(TAG, "Error saving cache", t);
        }
        return false;
    }

    /**
     * The external path looks like "<external>/Android/data/<package>/cache/". It is used only if
     * that directory already exists, since nothing creates it here. Otherwise the internal cache
     * dir is used.
     */
    public static File getCacheRoot() {
        File root = null;
        if (cacheRoot != null) {
            root = cacheRoot;
        } else {
            try {
                String pkgName = sContext.getPackageName();
                File d = Environment.getExternalStorageDirectory();
                if (d != null) {
                    root = new File(d, "/Android/data/" + pkgName + "/cache/");
                }
                        
                if (root == null || !root.exists() || !root.isDirectory()) {
                    /* fallback to internal app cache */
                    root = sContext.getCacheDir();
                }
                Log.info(TAG, "*Spark application cache directory set to: "
                        + root.toString());
            } catch (Throwable t) {
                Log.error(TAG, "Error finding external storage dir", t);
                // Any failure, such as init not having run, leaves the root null.
                root = null;
            }
        }
        return root;
    }
}
