package com.evtelor.spark.social;

/**
 * Manages on-disk caching of TW profile images (profile_image_url)
 */
public class TWThumbCache extends ThumbCache
{
	/**
	 * Lazily created single instance that passes "twitter/thumbs" to ThumbCache.
	 */
	private static TWThumbCache instance;

	private TWThumbCache() {
		super("twitter/thumbs");
	}
	
	public static TWThumbCache getInstance() {
		if (instance == null) {
			instance = new TWThumbCache();
		}
		return (instance);
	}
}
