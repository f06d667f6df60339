/*
 * Lazily created singleton that implements the AdMarvel view listener with empty bodies.
 * getInstance builds the single instance under the class lock, and the private constructor blocks
 * other instances. Every lifecycle hook does nothing, and onActivityCreate returns null, so a
 * caller that adds its result as a view must handle null.
 */
package com.evtelor.spark.ads;

import android.content.Context;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.SDKAdNetwork;

public class AdMarvelHandler implements AdMarvelView.AdMarvelViewListener {

	private static AdMarvelHandler instance; 
	public static synchronized AdMarvelHandler getInstance() {
		if (instance == null) {
			instance = new AdMarvelHandler();
		}
		return instance;
	}	
	
	private AdMarvelHandler() {
	}
	
	public View onActivityCreate(Context activity) {
		return null;
	}

	
	public void onActivityStart(Context activity) {
	}

	public void onActivityStop(Context activity) {
	}
	
	public void onActivityDestroy(Context activity) {
	}


	@Override
	public void onClickAd(AdMarvelView adMarvelView, String destinationUrl) {
	}


	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode,
			AdMarvelView.ErrorReason error) {
	}


	@Override
	public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
			String siteId, int errorCode, AdMarvelView.ErrorReason error) {
	}


	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
	}


	@Override
	public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
			String siteId) {
	}


	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
	}


}
