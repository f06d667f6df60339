/*
 * Stand-in for the AdMarvel ad SDK's banner view (an ad service, not rebuilt here): it answers a
 * request as an ad network would, onRequestAd then onReceiveAd, and shows a plain placeholder banner.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends TextView {

	public enum ErrorReason { NO_AD_FOUND }

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adMarvelView, String clickValue);
		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason error);
		void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, String siteId, int errorCode, ErrorReason error);
		void onReceiveAd(AdMarvelView adMarvelView);
		void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, String siteId);
		void onRequestAd(AdMarvelView adMarvelView);
	}

	private AdMarvelViewListener listener;

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public static void onStartActivity(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
	}

	public static void onStopActivity(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike the real SDK, which fetches an ad over the network, this stub calls onRequestAd and
	 * then onReceiveAd at once and never onFailedToReceiveAd.
	 */
	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId) {
		if (listener != null)
			listener.onRequestAd(this);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad " + siteId);
		if (listener != null)
			listener.onReceiveAd(this);
	}
}
