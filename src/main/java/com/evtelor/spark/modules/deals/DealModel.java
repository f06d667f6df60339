/*
 * Holds the process-wide deal list, the user's deal location and a set of state listeners behind a
 * lazily created singleton. Deals flagged as advertisements with "1" are mixed into mDeals. The
 * counting and position methods walk that list and skip them, so a real-deal position maps to the
 * same deal in both directions. State changes go to listeners as a state string such as the STATE_
 * constants. Persistence goes through the nested DealModelCache, which serializes mDeals and then
 * mMyLocation to one file and reads them back in the same order, replacing the model's fields.
 */
package com.evtelor.spark.modules.deals;

import android.graphics.drawable.Drawable;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class DealModel extends DataModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String TAG = "Deals";
	
	public static final String STATE_DIVISIONS_LOADED = "divsloaded";
	public static final String STATE_COUNTRIES_LOADED = "countriesloaded";
	public static final String STATE_IMAGE_LOADED = "imageloaded";
	public static final String STATE_LOADED = "dealsloaded";
	public static final String STATE_NEW_COUNTRY = "newcountry";
	public static final String STATE_NEW_LOCATION = "newlocation";
	
	public static class DealCountry {
		public String name;
		public String code;

		public DealCountry(String name, String code) {
			this.name = name;
			this.code = code;
		}
	}
    
    /**
     * Serializable because it is written to the cache file.
     */
    public static class DealLocation implements Serializable {
    	public Double lat;
    	public Double lon;
    	public String cc;
    	public String div;
    	public String divName;
    }

	public static class DealResponse {
		public String country;
		public String divId;
		public String divName;
		public ArrayList<Deal> deals = new ArrayList<Deal>();
	}
	
	/**
	 * Must be Serializable because each Deal's statusList is serialized with it.
	 */
	public static class DealStatus implements Serializable {
		public String soldQuantity;
		public String tippingPoint;
		public String isSoldOut;
		public String isTipped;
	}
	
	public static class Deal implements Serializable {
		
		public String id;
		public String title;
		public ArrayList<DealStatus> statusList = new ArrayList<DealStatus>();
		public String currencyCode;
		public String price;
		public String discount;
		public String savings;
		public String startAt;
		public String endAt;
		public String originalValue;
		public String imageUrl;			// a URL
		/**
		 * The image and imageBytes fields are transient, so they are not written to the cache and
		 * are null on deals read back from it.
		 */
		public transient Drawable image;
		public transient byte [] imageBytes;
		public String isAdvertisement;
		public String url;
		public ArrayList<String> aboutList = new ArrayList<String>();
		public String about;
		public String details;
		public String finePrint;
		public String redLoc;
		
		public boolean isAdvertisement() {
			// True only for the exact string "1"; a null flag throws NullPointerException here and
			// in the counting methods.
			return isAdvertisement.equals("1");
		}

	}
	
	protected static DealModel mInstance;
	
	public ArrayList<Deal> mDeals = new ArrayList<Deal>();
	public DealLocation mMyLocation = new DealLocation();
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();
	public ArrayList<DealLocation> dealLocations = new ArrayList<DealLocation>();
	
	protected DealModel() {
	}

	public int getNumberOfRealDeals() {
		int cnt=0;
    	for(Deal d:mDeals) {
    		if(d.isAdvertisement.equals("1")) continue;
    		else cnt++;
    	}
    	return cnt;
	}
	
	public int getNumberOfAdvertisements() {
		int cnt=0;
    	for(Deal d:mDeals) {
    		if(d.isAdvertisement.equals("1")) cnt++;
    	}
    	return cnt;
	}
	
	/**
	 * Returns the index among non-advertisement deals: for [ad, A, ad, B], deal B gives 1. It
	 * returns -1 when no non-advertisement deal has that id.
	 */
	public int getRealDealPosition(String dealID) {
		int idx=0;
		// search through our list for the deal, skipping any advertisements
		for(Deal deal : mDeals) {
	    	if(deal.isAdvertisement()) continue;
		    else {
		    	if(deal.id.equals(dealID)) {
		    		return idx;
		    	} 
		    	else {
		    		idx++;
		    	}
		    }
		}
		return -1;
	}

	/**
	 * Inverse of getRealDealPosition: for [ad, A, ad, B], position 1 gives B. A negative or
	 * too-large position gives null.
	 */
	public Deal getRealDeal(int position) {
		// walk the list, counting only "real" deals, until we hit the requested position
		int idx=0;
		for(Deal deal : mDeals) {
	    	if(deal.isAdvertisement()) continue;
		    else {
		    	if(idx == position) {
		    		return deal;
		    	} else {
		    		idx++;
		    	}
		    }
		}
		
		return null;
	}

	public Deal getDeal(String dealID) {
		if(dealID != null) {
			for(Deal deal : mDeals) {
				if(deal.id.equals(dealID)) return deal;
			}
		}
		return null;
	}

	public boolean removeDeal(String dealID) {
		boolean removed = false;
		if(dealID != null) {
			// Only the first deal with a matching id is removed.
			for(Deal deal : mDeals) {
				if(deal.id.equals(dealID)) {
					mDeals.remove(deal);
					removed = true;
					// Leaving the loop right after removal matters, because advancing the for-each
					// iterator after the list was modified would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
		
		return removed;
	}
	
	public interface Listener {
		public void onModelStateUpdated(DealModel model, String state);
	}
	
	public final void addListener(Listener l) {
		synchronized(mListeners) {
			mListeners.add(l);
		}
	}

	public final void removeListener(Listener l) {
		synchronized(mListeners) {
			mListeners.remove(l);
		}
	}
	
	protected void notifyListeners(String state) {
		// Listeners are called while the list's lock is held, so add, remove and notify are
		// serialized against each other.
		synchronized(mListeners) {
			for(Listener l : mListeners) {
				l.onModelStateUpdated(this, state);
			}
		}
	}
	
	/**
	 * Synchronized so concurrent first calls create only one model.
	 */
	public static synchronized DealModel getInstance() {
		if(DealModel.mInstance == null) {
			mInstance = new DealModel();
		}
		return mInstance;
	}

	@Override
	public DataModel clone() {
		return null;
	}
	
	@Override
	public boolean loadFromCache() {
		boolean loaded = false;
		try {
			// Any error is logged and reported as false, so a failed load leaves callers to fetch
			// fresh data.
			loaded = DealModelCache.getInstance().readFromCache(this);

		} catch (Throwable t) {
			Log.error(TAG, "loadFromCache() failed.", t);
		}
		return loaded;
	}

	@Override
	public boolean saveToCache() {
		boolean saved = false;
		try {
			saved = DealModelCache.getInstance().writeToCache(this);
		} catch (Throwable t) {
			Log.error(TAG, "saveToCache() failed.", t);
		}
		return saved;
	}
	
	/**
	 * 
	 * Cache this DataModel as a file for reloading later.
	 * 
	 *
	 */
    public static class DealModelCache {
    	
    	private static DealModelCache sInstance;
    	private static final String sCacheDir = "deals";
    	private File mCacheDir;
    	
    	private DealModelCache() {
    		try {
    			File cacheRoot = Cache.getCacheRoot();
    			mCacheDir = new File(cacheRoot, sCacheDir);
    			// The cache directory is created on first use under the app cache root.
    			if(!mCacheDir.exists()) mCacheDir.mkdirs();
    		} catch (Throwable t) {
    			Log.error(TAG, "Error instantiating deal model cache: " + sCacheDir, t);
    		}
    	}
    	
    	public static DealModelCache getInstance() {
    		if(sInstance == null) sInstance = new DealModelCache();
    		return sInstance;
    	}
    	
    	public boolean writeToCache(DealModel dataModel) {
    		boolean saved = false;
    		try {
    			File destFile = new File(mCacheDir, "deallist");
    			// Any previous file is deleted first, so the file holds only the latest snapshot.
    			if(destFile.exists()) destFile.delete();
    			
        		FileOutputStream fos = new FileOutputStream(destFile);
        		ObjectOutputStream out = new ObjectOutputStream(fos);
        		// The write order is the deal list and then the location; readFromCache reads in
        		// this same order.
        		out.writeObject(dataModel.mDeals);
        		out.writeObject(dataModel.mMyLocation);
        		out.flush();
        		out.close();
        		saved = true;
        		
        		Log.debug(TAG, "DealModel::writeToCache() " + dataModel.mDeals.size() + " deals cached for " + dataModel.mMyLocation.div);
        		
    		} catch (Throwable t) {
    			Log.error(TAG, "writeToCache() failed for " + dataModel.mMyLocation.div, t);
    		}
    		return saved;
    	}
    	
    	public boolean readFromCache(DealModel dataModel) {
    		boolean read = false;
    		try {
    			File cacheFile = new File(mCacheDir, "deallist");
    			if(cacheFile.exists()) {
	    			FileInputStream fis = new FileInputStream(cacheFile);
	    			
	    			ObjectInputStream in = new ObjectInputStream(fis);
	    			// The read replaces the model's list and location objects rather than merging
	    			// into them.
	    			dataModel.mDeals = (ArrayList<Deal>)in.readObject();
	    			dataModel.mMyLocation = (DealLocation)in.readObject();
	    			
	    			Log.debug(TAG, "DealModel::readFromCache() " + dataModel.mDeals.size() + " deals read");
	    			read = true;
	    			
	    		} else {
	    			// With no cache file the model is left unchanged and the method returns false.
	    			Log.debug(TAG, "DealModel::readFromCache() empty deal cache");
	    		}
    		} catch (Throwable t) {
    			Log.error(TAG, "readFromCache() error", t);
    		}
    		return read;
    	}
    	
    	/**
    	 * 
    	 * Clear the deal cache file.
    	 * 
    	 * @return true if cache deleted.
    	 */
    	public boolean clearCache() {
    		boolean cleared = false;
    		try {
    			File destFile = new File(mCacheDir, "deallist");
    			// Reports success even when no file existed to delete.
    			if(destFile.exists()) destFile.delete();
    			cleared = true;
    		} catch (Throwable t) {
    			Log.error(TAG, "clearCache() failed", t);
    		}
    		return cleared;
    	}
    	
    }
}
