/*
 * Lets the user choose a deals country from a list fetched through ContentManager. onCreate shows
 * a progress dialog and requests "groupon/Getcountries". CountriesContentUpdateListener parses the
 * reply into the GrouponCountries singleton and posts LocationListUpdater to the UI thread, which
 * fills the list with country names. A tap maps the chosen name back to its DealCountry and passes
 * it to GrouponDealModel; when DealModel reports the "newcountry" state, the activity returns
 * RESULT_OK and finishes. The update listener is registered with DealsModule between onStart and
 * onStop, and the model listener with DealModel between onCreate and onDestroy.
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
import java.util.Iterator;
import java.util.Map;

/*
 * Lists the available countries. When the user picks one, the user's
 * preferred country is updated.
 */
public class DealsPickCountryActivity extends ListActivity
	implements DealModel.Listener
	{
	private static String TAG = "Deals.PickCountry";
	private ProgressDialog mProgressDialog;
	private CountriesContentUpdateListener mCountriesUpdateListener;
			
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
	
		final ListView countryListView ;

		countryListView = getListView();
		
		countryListView.setTextFilterEnabled(true);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
				{
				// Gives a 25 ms haptic tick on every tap, before the selection is resolved.
				Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(25);

				String logStatement = "entered DealsPickCountryActivity::onItemClick(): viewPos: "
						+ position + " rowId: " + id;
				
				Log.debug(TAG, logStatement);
				
				// The row shows a country's name. Once the user types a filter, row ids and
				// positions count the filtered rows, so the country is found by the name shown.
				DealModel.DealCountry dc = null;
				// Takes the first country whose name equals the tapped row; if no name matches, dc
				// stays null and null is what gets passed on.
				for (DealModel.DealCountry country : GrouponCountries.getInstance().getList())
					if (dc == null && country.name.equals(adapterView.getItemAtPosition(position)))
						dc = country;
				
				GrouponDealModel.getInstance().setNewCountry(dc);
				}
			});		
		
		// From here until onDestroy, every DealModel state change reaches onModelStateUpdated.
		DealModel.getInstance().addListener(this);

		// Request the country list.
		Map<String, Object> requestParameters = new HashMap<String, Object>();
			
		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setTitle(getString(R.string.L_deals_Requesting_Countries));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.L_deals_Awaiting_Countries));
		mProgressDialog.show();
		mCountriesUpdateListener = new CountriesContentUpdateListener(this);

		ContentManager contentManager = ContentManager.getInstance();
		// The request carries no parameters; the reply arrives later through
		// mCountriesUpdateListener rather than as a return value.
		contentManager.getContent( mCountriesUpdateListener, "groupon/Getcountries", requestParameters);
		}

	public void onModelStateUpdated(DealModel model, String state)
		{
		Log.debug(TAG, "* DealsPickCountryActivity::onModelStateUpdated() state = " + state);

		// Any model state, not only a new country, closes the progress dialog.
		mProgressDialog.dismiss();
		
		// If the activity has updated the location, then let the calling 
		// activity know that something has happened.
		if (state.equals("newcountry"))
			{
			// The result intent carries no data; RESULT_OK alone tells the caller the country
			// changed.
			Intent result = new Intent("android.intent.action.ANSWER", null);
			setResult(RESULT_OK, result);
			finish();
			}
		}
	
	@Override
	public void onStart () 
		{
		super.onStart();

		// onStop nulls the listener, so a restarted activity builds a fresh one here; on the first
		// start the one made in onCreate is reused.
		if ( mCountriesUpdateListener == null )
			{
			mCountriesUpdateListener = new CountriesContentUpdateListener(this);
			}
		DealsModule.getInstance().registerContentUpdateListener( mCountriesUpdateListener );
		}

	@Override
	public void onStop() 
		{
		// Unregistered before the field is cleared, so the same instance that onStart registered
		// is the one removed.
		DealsModule.getInstance().unRegisterContentUpdateListener(mCountriesUpdateListener);
		mCountriesUpdateListener = null;
		super.onStop();
		}

	@Override
	public void onDestroy() 
		{
		// Registered in onCreate: a closed picker hears no later model states.
		DealModel.getInstance().removeListener(this);
		super.onDestroy();
		}

	/** Inner classes to handle Content Update callback and list update */
	public class LocationListUpdater implements Runnable {

		private ListView mCountryListView;
		private ArrayList<String> mCountryList;
		private Activity mActivity;
		
		public LocationListUpdater(Activity activity, ListView lv) {
			mActivity = activity;
			mCountryListView = lv;
		}
		
		@Override
		public void run() {
			try {
				// Checked first because onModelStateUpdated may already have dismissed the dialog.
				if ( mProgressDialog.isShowing() )
					{
					mProgressDialog.dismiss();
					}

				// Copies only the names, in the order GrouponCountries holds them; the click
				// handler relies on these names to find the country again.
				mCountryList = new ArrayList<String>(GrouponCountries.getInstance().getList().size());
				
				Iterator<DealModel.DealCountry> countries = GrouponCountries.getInstance().getList().iterator();
				
				while (countries.hasNext())
					{
					mCountryList.add(countries.next().name);
					}
				
				// Each row uses the add_country_list_item layout, with the name placed in its
				// addCountryListItemTextView.
				mCountryListView.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.add_country_list_item_layout, R.id.addCountryListItemTextView, mCountryList));						
				mCountryListView.postInvalidate();
				} 
			catch (Throwable t)
				{
				// Any failure while filling the list is logged, and the list view is not given a
				// new adapter.
				Log.error(TAG, t);
				}

			}					
		}
	
	public class CountriesContentUpdateListener implements ContentUpdateListener {
		Activity mActivity;
		
		public CountriesContentUpdateListener(Activity parent) {
			mActivity = parent;
		}

		public void onContentUpdate(final ContentUpdateEvent contentUpdateEvent) {
			try {

			// Events for any other URI that reach this listener are ignored.
			if (contentUpdateEvent.uri.equals("groupon/Getcountries"))
				{
				Log.debug(TAG, "--- Countries Update Received ---");

				byte[] jsonBytes = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);

				// A null or empty payload leaves the country list and the screen unchanged, and
				// the progress dialog is not dismissed on this path.
				if ((jsonBytes != null) && (jsonBytes.length > 0))
					{
		
					// Decoded with the platform default charset.
					String jsonString = new String(jsonBytes);
		
					GrouponCountries.getInstance().inflateFromJSON(jsonString);
			
					// Parsing runs on the caller's thread; only the view update is posted to the
					// UI thread, where Android requires view changes to happen.
					runOnUiThread(new LocationListUpdater(mActivity, getListView()));
					}
				} 

			} catch (Throwable t) {
				Log.error(TAG, t);
			}
		}		
	}
}
