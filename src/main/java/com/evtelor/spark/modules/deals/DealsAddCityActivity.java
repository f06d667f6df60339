/*
 * Lets the user choose a city for the deals by listing the divisions of the current location's
 * country and returning the one picked. onStart registers a content listener with the deals
 * module, shows a progress dialog and requests the country's divisions. The reply is parsed into
 * the shared cities list, the dialog is dismissed, and a Runnable refills the list view on the UI
 * thread. A tap makes the chosen location the model's new division and finishes with RESULT_OK and
 * the city name. onStop unregisters the listener and dismisses the dialog.
 */
package com.evtelor.spark.modules.deals;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evtelor.spark.R;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DealsAddCityActivity extends ListActivity {

	private static String TAG = "Deals.AddCity";
	private ProgressDialog mProgressDialog;
	private String mCountry;

	private Vibrator mVibrator = null;
	private LocationsContentUpdateListener mLocationsUpdateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.debug(TAG, "DealsAddCityActivity::onCreate()");
	}

	@Override
	public void onStart() {
		super.onStart();

		mLocationsUpdateListener = new LocationsContentUpdateListener(this);
		DealsModule.getInstance().registerContentUpdateListener(mLocationsUpdateListener);

		// The country code is read under the location's lock and is sent as the request's id
		// parameter.
		synchronized (DealModel.getInstance().mMyLocation) {
			mCountry = DealModel.getInstance().mMyLocation.cc;
		}
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		requestParameters.put("id", mCountry);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.L_deals_Adding_City));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.L_deals_Awaiting_City) + mCountry);
		mProgressDialog.show();

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View itemView, int viewPosition, long rowId) {
				Log.debug(TAG, "entered DealsAddCityActivity::onItemClick(): " + "viewPos: " + viewPosition + " rowId: "
						+ rowId);
				final Intent result = new Intent(Intent.ACTION_ANSWER, null);
				// Retrieve the selected location
				synchronized (GrouponCities.getInstance().getList()) {
					// An ArrayAdapter's row id is the row position, and the list view was filled
					// from this same list in the same order, so rowId indexes the chosen location
					// directly.
					DealModel.DealLocation dl = (DealModel.DealLocation) GrouponCities.getInstance().getList().get((int) rowId);
					// The chosen location takes the current location's country code before it
					// becomes the new division.
					dl.cc = DealModel.getInstance().mMyLocation.cc;
					GrouponDealModel.getInstance().setNewDivision(dl);

					result.putExtra("addCityCityName", dl.divName);
				}
				DealsAddCityActivity.this.setResult(Activity.RESULT_OK, result);
				DealsAddCityActivity.this.finish();
			}
		});
		// The reply arrives through mLocationsUpdateListener, which dismisses the progress dialog. It
		// is asked for once the list exists, since the reply fills the list from another thread.
		ContentManager.getInstance().getContent(mLocationsUpdateListener, "groupon/Getdivisions", requestParameters);
		Log.debug(TAG, "DealsAddCityActivity::onStart()");
	}

	@Override
	public void onStop() {
		DealsModule.getInstance().unRegisterContentUpdateListener(mLocationsUpdateListener);
		// The next onStart shows a new dialog in its place and asks again.
		mProgressDialog.dismiss();
		Log.debug(TAG, "DealsAddCityActivity::onStop()");
		super.onStop();
	}

	private final void vibrate(long duration) {
		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		mVibrator.vibrate(duration);
	}

	public class LocationsContentUpdateListener implements ContentUpdateListener {
		Activity mActivity;

		public LocationsContentUpdateListener(Activity parent) {
			mActivity = parent;
		}

		@Override
		public void onContentUpdate(ContentUpdateEvent cue) {
			// Only replies to the divisions request are handled; other events reaching this
			// listener through the module are ignored.
			if (cue.uri.equals("groupon/Getdivisions")) {
				Log.debug(TAG, "--- Location Update Received ---");

				byte[] binary = (byte[]) cue.content.get(ContentManager.OPAQUE_DATA_ARG);

				// Decoded with the platform default charset. An empty reply makes the charAt check
				// below throw.
				String tweakedData = new String(binary);
				// strip the surrounding parentheses if present
				if (tweakedData.charAt(0) == '(') {
					// When the first character is '(' the last character is dropped as well; for
					// example, "(abc)" becomes "abc".
					tweakedData = tweakedData.substring(1, tweakedData.length() - 1);
				}

				GrouponCities.getInstance().inflateCitiesFromJSON(tweakedData);
				DealsAddCityActivity.this.mProgressDialog.dismiss();
				runOnUiThread(new LocationListUpdater(mActivity, getListView()));
			}
		}
	}

	public class LocationListUpdater implements Runnable {
		private ArrayList<String> mCityList;
		private Activity mActivity;
		private ListView mCityListView;

		public LocationListUpdater(Activity activity, ListView cityListView) {
			mActivity = activity;
			mCityListView = cityListView;
		}

		@Override
		public void run() {
			// Builds a fresh list of division names in the shared list's order, so a row position
			// maps back to the same location in onItemClick.
			mCityList = new ArrayList<String>(GrouponCities.getInstance().getList().size());
			for (DealModel.DealLocation dealLocation : GrouponCities.getInstance().getList()) {
				mCityList.add(dealLocation.divName);
			}
			mCityListView.setAdapter(null);
			mCityListView.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.add_city_list_item_layout,
					R.id.addCityListItemTextView, mCityList));
			mCityListView.postInvalidate();
		}
	}
}
