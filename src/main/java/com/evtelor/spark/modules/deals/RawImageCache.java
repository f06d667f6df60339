/*
 * Holds downloaded image bytes in memory, keyed by URL and pixel size, fetches missing ones from
 * the image service, and tells listeners when bytes are ready. requestImage answers from the map
 * at once or starts one fetch per key, tracked in a pending map so repeat calls wait.
 * onContentUpdate stores the reply, persists the whole map under "images" and notifies listeners.
 * GrouponDealModel calls inflateFromCacheFile before registering as a listener.
 */
package com.evtelor.spark.modules.deals;

import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RawImageCache implements ContentUpdateListener {
	private static final String TAG = "Deals";
	private static final String URI_IMAGE_CACHE = "imagecache/Getimage";

	/**
	 * Wraps a notification as a Runnable; requestImage runs it directly, so listeners are called
	 * on the requesting thread before requestImage returns.
	 */
	public class ImageNotifier implements Runnable {
	    byte[] mImage;
	    String mUrl;
		public ImageNotifier(byte[] image, String url) {
			mImage = image;
			mUrl = url;
		}
		@Override
		public void run() {
			notifyListeners(mImage, mUrl);
		}
	}
	
   public interface Listener {
        public void onDrawableAvailable(byte[] image, String url);
    }
	
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();
	private Map<String, byte[]> mImageBytes = new HashMap<String, byte[]>();
	/**
	 * Keys with a fetch in flight; the value is only a marker.
	 */
	private Map<String, Integer> mPendingImageRequests = new HashMap<String, Integer> ();
	protected static volatile RawImageCache mInstance;
	public static RawImageCache getInstance() {
		if (mInstance == null) {
			synchronized(RawImageCache.class) {
				if (mInstance == null) {
					mInstance = new RawImageCache();
				}
			}
		}
		return mInstance;
	}

	protected RawImageCache() {
		;
	}

	public final void addListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public final void removeListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Holds the listener lock while every callback runs, so add and remove calls from other
	 * threads wait until all listeners have been told.
	 */
	protected void notifyListeners(byte[] image, String url) {
		synchronized (mListeners) {
			Iterator<Listener> listeners = mListeners.iterator();
			while (listeners.hasNext()) {
				listeners.next().onDrawableAvailable(image, url);
			}
		}
	}

	public byte[] getCachedImage(String url, int w, int h) {
		// The parts are kept apart, so w=12,h=34 and w=123,h=4 give different keys.
		String imageKey = url + " " + Integer.toString(w) + "x" + Integer.toString(h);
		if (mImageBytes.containsKey(imageKey)) {
			return mImageBytes.get(imageKey);
		}
		return null;
	}
	
	public void requestImage(String url, int w, int h) {
		// Same key format as getCachedImage and onContentUpdate; all three must match or replies
		// would never be found.
		String imageKey = url + " " + Integer.toString(w) + "x" + Integer.toString(h);
		byte[] image = null;
		if (mImageBytes.containsKey(imageKey) && mImageBytes.get(imageKey) != null) {
			Log.debug(TAG, "RawImageCache::requestImage *** in cache *** ( " + url + " w:" + Integer.toString(w) + " h:" + Integer.toString(h));
			image = mImageBytes.get(imageKey);
		}
		// have a cached copy of the image
		if (image != null) {
			Log.debug(TAG, "RawImageCache::requestImage have cached image. notifying ...");
			new ImageNotifier(image, url).run();
		} else  if (!mPendingImageRequests.containsKey(imageKey)) {
			mPendingImageRequests.put(imageKey, 1);
			Log.debug(TAG, "RawImageCache::requestImage +++ requesting from MT +++ ( " + url + " w:" + Integer.toString(w) + " h:" + Integer.toString(h));
			Map<String, Object> requestParameters = new HashMap<String, Object>();
			requestParameters.put("url", url);
			requestParameters.put("w", Integer.toString(w));
			requestParameters.put("h", Integer.toString(h));
			ContentManager.getInstance().getContent(this, URI_IMAGE_CACHE, requestParameters);
		} else {
			Log.debug(TAG, "RawImageCache::requestImage --- still waiting for " + imageKey);
		}
	}
	
	@Override
	public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
		// On other statuses the key leaves the pending map, so requestImage asks for it again.
		if (contentUpdateEvent.status >= 200 && contentUpdateEvent.status < 400) {
			String url = (String)contentUpdateEvent.arguments.get("url");
			Log.debug(TAG, "RawImageCache::onContentUpdate() " + url);
			String w = (String)contentUpdateEvent.arguments.get("w");
			String h = (String)contentUpdateEvent.arguments.get("h");
			// w and h come back as the strings requestImage sent, so this rebuilds the same key.
			String imageKey = url + " " + w + "x" + h;
			byte[] imageBytes = (byte[])contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
			mImageBytes.put(imageKey, imageBytes);
			// The whole map, not only the new entry, is written each time.
			DealsCache.getInstance().writeToCache(mImageBytes, "images");
			mPendingImageRequests.remove(imageKey);
			byte[] image = mImageBytes.get(imageKey);
			notifyListeners(image, url);
		} else {
			Map<String, Object> arguments = contentUpdateEvent.arguments;
			mPendingImageRequests.remove(arguments.get("url") + " " + arguments.get("w") + "x" + arguments.get("h"));
		}
	}
	
	/**
	 * A stored map replaces the current one wholesale, dropping anything fetched before; with
	 * nothing stored the current map is kept.
	 */
	public void inflateFromCacheFile() {
		@SuppressWarnings("unchecked")
		Map<String, byte[]> imageMap = (Map<String, byte[]>)DealsCache.getInstance().readFromCache("images");
		if (imageMap != null) {
			mImageBytes = imageMap;
		} else if (mImageBytes == null){
			mImageBytes = new HashMap<String, byte[]>();
		}
	}
}
