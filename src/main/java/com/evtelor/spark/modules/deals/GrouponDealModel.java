/*
 * Keeps the device's deal location and the current deal list, fetches deals from the content
 * service, and attaches images to them. A location fix, or a picked country or division, updates
 * mMyLocation. updateDeals then sends lat/lng if known, else cc/div, else the fallback division.
 * onContentUpdate parses the reply and keeps the new list only if it is non-empty. It then takes
 * each deal's image from RawImageCache or asks the cache to fetch it, and persists the model.
 * Images that arrive later come back through onDrawableAvailable, which fills the matching deal
 * and tells listeners "imageloaded".
 */
package com.evtelor.spark.modules.deals;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.os.LBS;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GrouponDealModel extends DealModel implements LocationListener, ContentUpdateListener, RawImageCache.Listener {
    private static final String TAG = "Deals";
    /**
     * Preference key that stores the division reported with a deal reply, as a JSON object with
     * divName, cc and div.
     */
    private static final String DEALS_CITY_PREF = "groupon.city.pref";

    public static final String URI_GET_DIVISIONS = "groupon/Getdivisions";
    public static final String URI_GET_COUNTRIES = "groupon/Getcountries";
	public static final String URI_IMAGE_CACHE = "imagecache/Getimage";
	public static final String URI_GET_DEALS = "groupon/Getdeals";
	
	/**
	 * Used whenever no location or division is known; the constructor and a null location fix both
	 * reset mMyLocation to these three values.
	 */
	public static final String FALLBACK_CC = "US";
	public static final String FALLBACK_DIVNAME = "San Francisco";
	public static final String FALLBACK_DIV = "san-francisco___san-francisco";
	
	/**
	 * Asks for one location; the answer arrives in onLocationChanged, which in turn calls
	 * updateDeals.
	 */
	public void requestCurrentLocation() {
		Log.debug(TAG, "requesting lat/long");
		LBS.getLocation(this, null);
	}
	
	/**
	 * Chooses parameters by priority: coordinates win whenever both lat and lon are set, even if
	 * cc and div are set too. cc/div comes next, and the fallback constants are used only when
	 * neither pair is complete. The reply arrives later in onContentUpdate.
	 */
	public void updateDeals() {
		Log.debug(TAG, "GrouponDealModel::updateDeals() requesting deals ");
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		requestParameters.clear();
		if (mMyLocation.lat != null && mMyLocation.lon != null) {
			requestParameters.put("lat", mMyLocation.lat);
			requestParameters.put("lng", mMyLocation.lon);
			Log.debug(TAG, "requesting update for lat/lon= " + mMyLocation.lat + "/" + mMyLocation.lon);
		} else if (mMyLocation.cc != null && mMyLocation.div != null) {
			requestParameters.put("cc", mMyLocation.cc);
			requestParameters.put("div", mMyLocation.div);
			Log.debug(TAG, "requesting update for cc/div= " + mMyLocation.cc + "/" + mMyLocation.div);
		} else {
			// fallback
			requestParameters.put("cc", FALLBACK_CC);
			requestParameters.put("div", FALLBACK_DIV);
			Log.debug(TAG, "requesting update for fallback cc/div= " + mMyLocation.cc + "/" + mMyLocation.div);
		}
		ContentManager.getInstance().getContent(this, URI_GET_DEALS, requestParameters);
	}
	
	/**
	 * Starts at the fallback division so updateDeals has cc/div to send before any fix arrives.
	 * The image cache is filled from its file before this model registers as a listener, so cached
	 * bytes are there for the first deal reply.
	 */
	private GrouponDealModel() {
		mMyLocation.cc  = FALLBACK_CC;
		mMyLocation.div = FALLBACK_DIV;
		mMyLocation.divName = FALLBACK_DIVNAME;
		RawImageCache.getInstance().inflateFromCacheFile();
		RawImageCache.getInstance().addListener(this);
	}

	/**
	 * Lazy singleton with double-checked locking on the class; the stored instance is cast back to
	 * this class.
	 */
	public static GrouponDealModel getInstance() {
		if (mInstance == null) {
			synchronized(GrouponDealModel.class) {
				if (mInstance == null) {
					mInstance = new GrouponDealModel();
				}
			}
		}
		return (GrouponDealModel) mInstance;
	}
	
	/**
	 * Changes only the country code; div, divName and coordinates stay as they were.
	 */
	void setNewCountry(DealCountry dealCountry) {
		Log.debug(TAG, "setting country to " + dealCountry.code);
		mMyLocation.cc = dealCountry.code;
		notifyListeners("newcountry");
	}
	
	void setNewDivision(DealLocation divisionDealLocation) {
        mMyLocation.div = divisionDealLocation.div;
        mMyLocation.divName = divisionDealLocation.divName;
        // A null or empty country code on the division is replaced by the fallback, so cc is never
        // left blank here.
        mMyLocation.cc = (divisionDealLocation.cc != null && divisionDealLocation.cc.length() > 0) ? divisionDealLocation.cc : FALLBACK_CC;
        // Coordinates are copied too; if the division carries both, updateDeals sends lat/lng
        // rather than cc/div.
        mMyLocation.lat = divisionDealLocation.lat;
        mMyLocation.lon = divisionDealLocation.lon;
		notifyListeners("newlocation");
	}
	/** LocationListener Implementation */
	@Override
	public void onLocationChanged(Location location) {
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		if (location != null) {
	        mMyLocation.lat  = location.getLatitude();
	        mMyLocation.lon = location.getLongitude();
	        // Clearing cc, div and divName leaves only the coordinates, so updateDeals sends
	        // lat/lng; a reply with deals later refills divName and cc from div_name and country.
	        mMyLocation.divName = mMyLocation.cc = mMyLocation.div = null;
			Log.debug(TAG, "GrouponDealModel::onLocationChanged() new location = "  + mMyLocation.lat + "/" + mMyLocation.lon);
		} else {
			// fallback
	        mMyLocation.cc  = FALLBACK_CC;
	        mMyLocation.div = FALLBACK_DIV;
	        mMyLocation.divName = FALLBACK_DIVNAME;
	        // Clearing the coordinates makes updateDeals take the cc/div branch with the fallback
	        // values.
	        mMyLocation.lon = mMyLocation.lat = null;
			Log.debug(TAG, "GrouponDealModel::onLocationChanged() falling back to " + mMyLocation.divName);
		}
		updateDeals();
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/** ContentUpdateListener Implementation */
	@Override
	public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
		try {
			// Statuses 200 to 399 count as success; anything else is only logged and the current
			// deals stay.
			if (contentUpdateEvent.status >= 200 && contentUpdateEvent.status < 400) {
				Map<Long, ArrayList<Deal>> updatedDeals = new HashMap<Long, ArrayList<Deal>>();

				if (contentUpdateEvent.uri.equals(URI_GET_DEALS)) {
					byte[] jsonBytes = (byte[])contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
					String jsonString = new String(jsonBytes);
					// strip wrapping parentheses around the JSON
					if (jsonString.charAt(0) == '(') {
						jsonString = jsonString.substring(1, jsonString.length() - 1);
					}
					ArrayList<Deal> deals = inflateDealListFromJSON(jsonString);
					if (deals != null && deals.size() > 0) {
						// A reply without deals keeps the previous list, so the loop below still
						// walks the old deals.
						mDeals = deals;
					}
					// Advertisements and ordinary deals use different pixel sizes, and the size is
					// part of the image cache key, so each deal is looked up and requested at the
					// size matching its isAd flag.
					int wAd = DealsModuleView.getAdBannerWidth(Dashboard.getInstance().getDisplayDensityDpi());
					int hAd = DealsModuleView.getAdBannerHeight(Dashboard.getInstance().getDisplayDensityDpi());
					int wDeal = DealsModuleView.getDealImageWidth(Dashboard.getInstance().getDisplayDensityDpi());
					int hDeal = DealsModuleView.getDealImageHeight(Dashboard.getInstance().getDisplayDensityDpi());
					for (Deal deal : mDeals) {
						Log.debug(TAG, "GrouponDealModel::onContentUpdate() got deal: " + (deal.title != null ? deal.title : "no title"));
						if (null == deal.imageBytes) {
							// isAdvertisement holds the raw isAd string, so only the exact value
							// "1" picks the banner size.
							if (deal.isAdvertisement.equals("1")) {
								deal.imageBytes = RawImageCache.getInstance().getCachedImage( deal.imageUrl, wAd, hAd);
							} else {
								deal.imageBytes = RawImageCache.getInstance().getCachedImage( deal.imageUrl, wDeal, hDeal);
							}
							if (null != deal.imageBytes) {
								deal.image = Drawable.createFromStream(new ByteArrayInputStream(deal.imageBytes),  "img");
								Log.debug(TAG, "using cached image for " + deal.title) ;
							}
						}
						// Still no bytes means a cache miss; requestImage either starts a fetch or
						// waits on one already pending, and the bytes come back through
						// onDrawableAvailable.
						if (null == deal.imageBytes) {
							if (deal.isAdvertisement.equals("1")) {
								RawImageCache.getInstance().requestImage(deal.imageUrl, wAd, hAd);
							} else {
								RawImageCache.getInstance().requestImage(deal.imageUrl, wDeal, hDeal);
							}
							Log.debug(TAG, "no cached image. requesting image for " + deal.title);
						}
					}
				    // Persisting and announcing "dealsloaded" happen only when this reply brought
				    // deals; otherwise the raw reply and the request parameters are logged.
				    if (deals != null && deals.size() > 0) {
				        DealModelCache.getInstance().writeToCache(this);
				    }
					if (deals != null && deals.size()  > 0) {
					    DealModel.getInstance().notifyListeners("dealsloaded");
					} else {
	                    Log.debug(TAG, "bad data. json string = " + jsonString);
	                    Iterator<Map.Entry<String, Object>> iter = contentUpdateEvent.arguments.entrySet().iterator();
	                    while (iter.hasNext()) {
	                        Map.Entry<String, Object> entry = iter.next();
	                        Log.debug(TAG, "bad data. request param: key: " + entry.getKey() + " value: " + entry.getValue());
	                    }
					}
				} else {
					Log.error(TAG, "GrouponDealModel::onContentUpdate() invalid uri: " + contentUpdateEvent.uri);
				}
			} else {
				Log.debug(TAG, "GrouponDealModel::onContentUpdate ERROR status = " + contentUpdateEvent.status);
			}
		} catch (Throwable t) {
			Log.error(TAG, t);
		}
	}
    
    /* RawImageCache.Listener Implementation */
    @Override
    public void onDrawableAvailable(byte[] imageBytes, String url) {
        // Only the first deal with this URL is filled; other deals sharing the URL keep their
        // previous image.
        for (Deal deal : mDeals) {
            if (deal.imageUrl.equals(url)) {
                Log.debug(TAG, "GrouponDealModel::onDrawableAvailable() got " + url);
                deal.imageBytes = imageBytes;
                deal.image = Drawable.createFromStream(new ByteArrayInputStream(imageBytes), "img");
                break;
            }
        }
        // The model is persisted and "imageloaded" sent even when no deal matched the URL.
        DealModelCache.getInstance().writeToCache(this);
        DealModel.getInstance().notifyListeners("imageloaded");
    }
    
	/**
	 * Missing keys become empty strings through optString rather than failing. Every deal gets
	 * exactly one DealStatus appended, which is left unfilled when "status" is absent. Any
	 * exception makes the result null, which the list builder skips.
	 */
	public final Deal inflateDealFromJSON(JSONObject dealJSON) {
		Deal deal = null;
		try {
			deal = new Deal();
			
			deal.isAdvertisement = dealJSON.optString("isAd");
			deal.id = dealJSON.optString("id");
			deal.title = dealJSON.optString("title");
			deal.url = dealJSON.optString("url");
			deal.startAt = dealJSON.optString("startAt");
			deal.endAt = dealJSON.optString("endAt");
			deal.price = dealJSON.optString("price");
			deal.originalValue = dealJSON.optString("value");
			deal.savings = dealJSON.optString("savings");
			deal.discount = dealJSON.optString("discount");
			deal.imageUrl = dealJSON.optString("imageUrl");
			deal.finePrint = dealJSON.optString("finePrint");
			deal.details = dealJSON.optString("details");
			deal.redLoc = dealJSON.optString("redLoc");
			JSONArray aboutArray = dealJSON.optJSONArray("about");
			for (int i = 0; (aboutArray != null) && (i < aboutArray.length()); i++) {
				deal.aboutList.add(aboutArray.optString(i));
			}

			JSONObject statusObj = dealJSON.optJSONObject("status");
			DealStatus ds = new DealStatus();
			if (statusObj != null) {
				ds.isTipped = statusObj.optString("isTipped");
				ds.tippingPoint = statusObj.optString("tippingPoint");
				ds.soldQuantity = statusObj.optString("soldQuantity");
				ds.isSoldOut = statusObj.optString("isSoldOut");
			}
			Log.debug(TAG, "inflated deal " + deal.id);
			deal.statusList.add(ds);
		} catch (Throwable t) {
			Log.error(TAG, t);
			deal = null;
		}
		return deal;
	}

	/**
	 * Returns null when the JSON fails to parse or no deal could be built, but an empty list when
	 * the object has no "deals" array; callers must handle both. It also stores the reply's
	 * division as a preference if none is set yet. When deals were found, it copies div_name and
	 * country into mMyLocation.
	 */
	public final ArrayList<Deal> inflateDealListFromJSON(String jsonString) {
		JSONTokener jsonTokener = new JSONTokener(jsonString);
		JSONObject obj = null;
		ArrayList <Deal>dealList = new ArrayList<Deal>();
		Log.debug(TAG, "entered GrouponDealModel::inflateDealListFromJSON()");
		try {
			// The top-level value must be a JSON object; any other kind fails the cast with an
			// exception this method does not catch.
			obj = (JSONObject) jsonTokener.nextValue();
			JSONArray dealsJSON = obj.optJSONArray("deals"); 
			if (dealsJSON == null) {
				Log.debug(TAG, "inflateDealListFromJSON() returning empty deal list");
				return new ArrayList<Deal>();
			} else {
				String dealCity = obj.optString("div_name");
				String dealDiv = obj.optString("div_id");
				String dealCountry = obj.optString("country");
				// The preference is written only while unset, so later replies from other
				// divisions never replace it.
				if (PreferencesManager.getInstance().getPreference(DEALS_CITY_PREF) == null && dealCity != null && dealCountry != null) {
					JSONObject cityPref = new JSONObject();
					cityPref.put("divName", dealCity);
					cityPref.put("cc", dealCountry);
					cityPref.put("div", dealDiv);
					PreferencesManager.getInstance().setPreference(DEALS_CITY_PREF, cityPref.toString());
				}
			}
			for (int i = 0; (dealsJSON != null) && (i < dealsJSON.length()); i++) {
				Deal deal = inflateDealFromJSON(dealsJSON.optJSONObject(i));
				if (deal != null) {
					dealList.add(deal);
				}
			}
			// take over the division reported with the deals, only when deals came with it; div
			// itself is kept.
			if (dealList.size() > 0) {
				mMyLocation.divName = obj.optString("div_name");
				mMyLocation.cc = obj.optString("country");
			}
		} catch (JSONException e) {
			Log.error(TAG, "GrouponDealModel::inflateDealListFromJSON() failed", e);
		}
		if (dealList == null || dealList.size() < 1) {
			dealList = null;
			Log.debug(TAG, "inflateDealListFromJSON() bad json? string = " + jsonString);
		}
		return dealList;
	}
}
