/*
 * Resolves headline thumbnails, large headline images and channel logos to Drawables through three
 * tiers: the Drawable already held on the image object, an in-memory map of up to 100 Drawables
 * keyed by URL, and the module's persistent Cache keyed by file name. On a miss in all three it
 * asks ContentManager for a sized copy from "imagecache/getimage", with results going to the
 * module's imageContentListener, and the getter returns null for now. Large images use keys
 * prefixed with "L" in both the map and the disk cache, so they never collide with the thumbnail
 * of the same URL. The requested size is a square edge picked from the screen density and the
 * image type.
 */
package com.evtelor.spark.modules.headlines;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.Log;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class HeadlinesImages
{
    private static final String TAG = "HeadlinesImages";
    /**
     * Type codes also travel in the request context, so the update listener can tell which kind of
     * image arrived.
     */
    public static final int THUMB_HEADLINE_IMAGE_TYPE = 1;
    public static final int LARGE_HEADLINE_IMAGE_TYPE = 2;
    public static final int CHANNEL_LOGO_IMAGE_TYPE = 3;
    public static final int CHANNEL_LOGOLG_IMAGE_TYPE = 4;
    
    private static final int MAX_LOADED_IMAGES = 100;
    /**
     * Rows are the image type code minus one; columns are low, medium and high density, e.g. a
     * large headline on a high-density screen gets 200.
     */
    private static final int[][] imageSizes = {
		{64,80,120}  // THUMB_HEADLINE
		,{110,150,200}  // LARGE_HEADLINE
    	,{20,32,48}  // CHANNEL_LOGO
    	,{20,32,48}  // CHANNEL_LOGOLG
    };
    
    private ContentManager contentManager = ContentManager.getInstance();
    private Cache cache = Cache.getInstance(HeadlinesModule.class);
    private HeadlinesModule headlinesModule;
    
    @SuppressWarnings("serial")
	private class MaxSizeHashMap<K, V> extends HashMap<K, V> 
	{
		private int maxSize;
		static final long serialVersionUID = -1L;
		private LinkedList<Object> lru = new LinkedList<Object>();
		MaxSizeHashMap(int maxSize) {
			this.maxSize = maxSize;
		}
		public V get(Object key) {
			V value = super.get(key);
			if (value != null) {
				// LinkedList.remove scans the list, which stays short because the map never holds
				// more than maxSize keys.
				lru.remove(key);
				lru.add(0, key);
			}
			return value;
		}
		public V put(K key, V value) {
			V curValue = super.put(key, value);
			// most recently used keys are kept at the head, once each; the tail is evicted
			lru.remove(key);
			lru.addFirst(key);
			// One eviction per put is enough, since a put adds at most one entry.
			if (size() > maxSize) {
				remove(lru.removeLast());
			}
			return curValue;
		}
	}
 	/**
 	 * The synchronized wrapper locks each call, which matters here because get also reorders lru.
 	 */
 	Map<String,Drawable> loadedImages = Collections.synchronizedMap(new MaxSizeHashMap<String,Drawable>(MAX_LOADED_IMAGES));
 	

    public HeadlinesImages(HeadlinesModule headlinesModule)
    {
    	this.headlinesModule = headlinesModule;
    }

	/**
	 * Returns the text after the last '/', e.g. "a/b.png" gives "b.png"; no '/' past index 0 or a
	 * trailing '/' gives null, and callers then skip the disk cache and request the image
	 * directly.
	 */
	public String getFileName(String url)
	{
		String fileName = null;
    	int pos = url.lastIndexOf('/');
    	if (pos > 0 && pos < url.length() - 1) {
    		fileName = url.substring(pos + 1);
    	}
    	return fileName;
	}
    /**
     * Return values are dropped, so this only warms the caches or starts requests for both sizes.
     */
    public void loadHeadlineImages(String channelId, HeadlinesModule.Headline.Image hlImage, int densityDpi)
    {
       	getHeadlineThumbnailImage(channelId, hlImage, densityDpi);
    	getHeadlineLargeImage(channelId, hlImage, densityDpi);
    }
    
    public Drawable getHeadlineThumbnailImage(String channelId, HeadlinesModule.Headline.Image hlImage, int densityDpi) 
    {
		if (hlImage.drawableThumb == null) {
			hlImage.drawableThumb = loadedImages.get(hlImage.imageUrl);
		}
		
		if (hlImage.drawableThumb == null) {
	    	String fileName = getFileName(hlImage.imageUrl);
	    	// The disk cache is keyed by file name alone, so two URLs ending in the same name
	    	// share one entry.
	    	byte[] cacheData = (fileName != null) ? cache.load(fileName) : null;
			
	    	if (cacheData != null) {
	    		hlImage.drawableThumb = Drawable.createFromStream(new ByteArrayInputStream(cacheData), "image");
	    		loadedImages.put(hlImage.imageUrl, hlImage.drawableThumb);
	    	} else {
	    		// Nothing is cached, so this returns null; every call made before the image
	    		// arrives submits another request.
	    		submitImageRequest(channelId, hlImage, THUMB_HEADLINE_IMAGE_TYPE, hlImage.imageUrl, densityDpi);
	    	}
    	}
    	return hlImage.drawableThumb;
    }

    public Drawable getHeadlineLargeImage(String channelId, HeadlinesModule.Headline.Image hlImage, int densityDpi) 
    {
        if (hlImage.drawableLarge == null) {
		    // The "L" prefix separates the large copy from the thumbnail stored under the plain
		    // URL.
		    hlImage.drawableLarge = loadedImages.get("L" + hlImage.imageUrl);
        }    	
        
        if (hlImage.drawableLarge == null) {
        	// First check that the image is in the headline image cache.
        	String fileName = getFileName(hlImage.imageUrl);
        	byte[] cacheData = (fileName != null) ? cache.load("L" + fileName) : null;
        	
        	if (cacheData != null) {
        		hlImage.drawableLarge = Drawable.createFromStream(new ByteArrayInputStream(cacheData), "image");
        		loadedImages.put("L" + hlImage.imageUrl, hlImage.drawableLarge);
        	} else {
    			submitImageRequest(channelId, hlImage, LARGE_HEADLINE_IMAGE_TYPE, hlImage.imageUrl, densityDpi);
        	}
    	}
        return hlImage.drawableLarge;
    }
    
    public void loadChannelLogos(HeadlinesModule.Channel channel, int densityDpi)
    {
    	getChannelLogo(channel, channel.logo, CHANNEL_LOGO_IMAGE_TYPE, densityDpi);
    }
    
    public Drawable getChannelLogo(HeadlinesModule.Channel channel, HeadlinesModule.Channel.LogoImage logoImage, int imageType, int densityDpi) 
    {
		if (logoImage.drawable == null) {
			logoImage.drawable = loadedImages.get(logoImage.imageUrl);
		}
    	
		if (logoImage.drawable == null) {
	    	String fileName = getFileName(channel.logo.imageUrl);
	    	byte[] cacheData = (fileName != null) ? cache.load(fileName) : null;
	    	
	    	if (cacheData != null) {
	    		logoImage.drawable = Drawable.createFromStream(new ByteArrayInputStream(cacheData), "image");
	    		loadedImages.put(channel.logo.imageUrl, logoImage.drawable);
	    	} else {
	    		// No image object is passed, so the listener sees only the channel id and the
	    		// logo's type code.
	    		submitImageRequest(channel.id, null, imageType, logoImage.imageUrl, densityDpi);
	    	}
		}
		return logoImage.drawable;
    }

    /**
     * Maps density to a column, e.g. DENSITY_MEDIUM with THUMB_HEADLINE_IMAGE_TYPE gives
     * imageSizes[0][1] = 80; any other density or type gives -1.
     */
    public int getImageSize(int densityDpi, int imageType)
    {
    	int densityDpiIndex;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			densityDpiIndex = 0;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			densityDpiIndex = 1;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			densityDpiIndex = 2;
			break;
		default:
			Log.error(TAG, "Invalid DensityDpi=" + densityDpi);
			return -1;
		}
		
		int imageSize;
		switch (imageType) {
		case THUMB_HEADLINE_IMAGE_TYPE:
			imageSize = imageSizes[0][densityDpiIndex];
			break;
		case LARGE_HEADLINE_IMAGE_TYPE:
			imageSize = imageSizes[1][densityDpiIndex];
			break;
		case CHANNEL_LOGO_IMAGE_TYPE:
			imageSize = imageSizes[2][densityDpiIndex];
			break;
		case CHANNEL_LOGOLG_IMAGE_TYPE:
			imageSize = imageSizes[3][densityDpiIndex];
			break;
		default:
			Log.error(TAG, "Invalid Image type=" + imageType);
			imageSize = -1;
		}
		return imageSize;
    }
	private void submitImageRequest(String channelId, HeadlinesModule.Headline.Image hlImage, int imageType, String imageUrl, int densityDpi) 
	{
		// A -1 size from an unsupported density or type means no request is sent and the image
		// stays null.
		int imageSize = getImageSize(densityDpi, imageType);
		
		if (imageSize >= 0) {
			Log.debug(TAG, "Requesting image " + channelId + " url=" + imageUrl + " densityDpi=" + densityDpi + " imageSize=" + imageSize);

        	// The listener in NewsListActivity reads this array by position: 0 is the channel id,
        	// 2 the image type.
        	Object[] requestContext = new Object[]{channelId, hlImage, imageType};
        	Map<String, Object> arguments = new HashMap<String, Object>();
        	arguments.put(ContentManager.REQUEST_CONTEXT_ARG, requestContext);
        	arguments.put("w", imageSize);
        	arguments.put("h", imageSize);
        	arguments.put("url", imageUrl);
        	contentManager.getContent(headlinesModule.imageContentListener, "imagecache/getimage", arguments);
		}
	}
}
