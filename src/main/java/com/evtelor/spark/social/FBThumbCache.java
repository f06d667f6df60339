/*
 * Lazily creates one shared thumbnail cache named "facebook/thumbs", which getInstance always
 * returns.
 */
package com.evtelor.spark.social;

public class FBThumbCache extends ThumbCache{
	
	private static FBThumbCache instance = null;
	
	private FBThumbCache(){
		super("facebook/thumbs");
	}
	
	public static FBThumbCache getInstance(){
		if(instance==null)
			instance = new FBThumbCache();
		return instance;
	}
}
