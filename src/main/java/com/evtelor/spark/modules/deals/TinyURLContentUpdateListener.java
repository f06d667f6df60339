/*
 * Handles the URL-shortening reply: closes the progress dialog, reads the short link from the JSON
 * "result" field, opens an SMS with a localized prefix plus that link, and records the share. The
 * SMSCapable given to the constructor supplies the activity and dialog; replies for other URIs are
 * ignored.
 */
package com.evtelor.spark.modules.deals;

import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TinyURLContentUpdateListener implements ContentUpdateListener {
	
	private static final String TAG = "Deals";

	private SMSCapable mSMSCapable;
	
	@Override
	public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
		Log.debug(TAG, "received tiny url");

		if (contentUpdateEvent.uri.equals("url/shorten")) {
			mSMSCapable.getProgressDialog().dismiss();
			byte[] jsonBytes = (byte[])contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
			String jsonString = new String(jsonBytes);
			// strip wrapping parentheses around the JSON
			if (jsonString.charAt(0) == '(') {
				jsonString = jsonString.substring(1, jsonString.length() - 1);
			}
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			try {
				JSONObject obj = (JSONObject) jsonTokener.nextValue();
				String message = mSMSCapable.getActivity().getResources().getString(R.string.L_deals_Check_It_Out) + obj.optString("result");
				AMS.launchSMS(null, message);	
				AnalyticManager.getInstance().record("deals", "smsshare", "1", true);
			} catch (JSONException e) {
				Log.error(TAG, "bad tiny url JSON", e);
			}
		}
	}
	
	public TinyURLContentUpdateListener(SMSCapable smsCapable) {
		mSMSCapable = smsCapable;
	}
}
