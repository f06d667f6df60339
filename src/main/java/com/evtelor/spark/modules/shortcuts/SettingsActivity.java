package com.evtelor.spark.modules.shortcuts;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.util.Log;

import java.util.List;
import java.util.Vector;

/**
 * The activity which pops up when the icon on the shortcuts gallery is clicked
 * Shows the list of all installed apps and allows the user to set those which
 * show up on the dashboard.
 *
 */
public class SettingsActivity extends ListActivity implements View.OnClickListener {
	
	private static final String TAG = "ShortcutSettings";
	private List<ResolveInfo> bigList;
	private List<ResolveInfo> appList;
	private LayoutInflater inflater;
	/**
	 * One row view per bigList entry, all built in onCreate. The adapter always hands these out,
	 * so checkbox states survive scrolling, and index i always matches bigList index i.
	 */
	private View[] shortcutsArray;
	private ShortcutsModule shortcutsModule;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			shortcutsModule = ShortcutsModule.getInstance();
			AMS ams= AMS.getInstance();
			this.setContentView(R.layout.shortcuts_list_format);
			// setup active apps
			bigList = shortcutsModule.getBigList();
			Log.debug(TAG, "bigList in SettingsActivity is: " + (bigList != null ? bigList.size() : "null"));
			appList = shortcutsModule.getActiveList();
			Log.debug(TAG, "appList in SettingsActivity is: " + (appList != null ? appList.size() : "null"));
			inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// If the module has not loaded yet, bigList is null. The resulting exception is caught
			// below, and the activity shows no list.
			shortcutsArray = new View[bigList.size()];
			for(int i=0; i<bigList.size(); i++) {
				ResolveInfo appInfo = bigList.get(i);
				shortcutsArray[i] = inflater.inflate(R.layout.shortcut_favorite, null);
				ImageView icon = (ImageView)shortcutsArray[i].findViewById(R.id.shortcut_icon);
				icon.setImageDrawable(ams.getIcon(appInfo));
				TextView label = (TextView)shortcutsArray[i].findViewById(R.id.shortcut_name);
				label.setText(ams.getLabel(appInfo));
				CheckBox checkbox = (CheckBox)shortcutsArray[i].findViewById(R.id.show_app);
				//see if in appList
				checkbox.setChecked(false);
				// Rows start unchecked and are checked only when their entry is in the active
				// list.
				for(int j=0; j<appList.size(); j++) {
					// This is a reference comparison. It matches because ConfigTask builds the
					// active list from the same ResolveInfo objects it stores in bigList, and
					// saved selections are taken from bigList too.
					if(appList.get(j) == appInfo) {
						checkbox.setChecked(true);
						break;
					}
				}
			}
			View v = this.findViewById(R.id.SettingsShortcutsSelAllBtn);
			v.setOnClickListener(this);
			v = this.findViewById(R.id.SettingsShortcutsSelNoneBtn);
			v.setOnClickListener(this);
			this.setListAdapter(new ShortcutsListAdapter());
		} catch (Throwable t) {
			Log.error(TAG, "Error instantiating SettingsActivity", t);
		}
		
	}
	
	/**
	 * The list of shortcuts to be shown is saved only on BACK,
	 * so onKeyUp is overridden to catch the release of the back
	 * button and save the check-list
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only BACK saves the selections. Leaving the activity any other way keeps the previous
		// active list.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			Log.debug(TAG, "Saving selections to module...");
			sendSelectionsToModule();
		}
		// super still runs, so BACK goes on to its normal handling.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(R.id.SettingsShortcutsSelAllBtn == id) {
			selectAll(true);
		}
		else if(R.id.SettingsShortcutsSelNoneBtn == id) {
			selectAll(false);
		}
		
	}
	
	/**
	 * Select all or select none
	 * @param sel True for selectAll, False for selectNone
	 */
	private void selectAll(boolean sel) {
		for(int i=0; i<bigList.size(); i++) {
			CheckBox cb = (CheckBox)shortcutsArray[i].findViewById(R.id.show_app);
			cb.setChecked(sel);
		}
	}
	
	/**
	 * Get the list of selected apps and send them to the module
	 */
	private void sendSelectionsToModule() {
		try {
			Vector<ResolveInfo> checked = new Vector<ResolveInfo>();
			// The selections keep bigList order, which becomes the dashboard order.
			for(int i=0; i<shortcutsArray.length; i++) {
				CheckBox checkbox = (CheckBox)shortcutsArray[i].findViewById(R.id.show_app);
				if(checkbox.isChecked()) checked.add(bigList.get(i));
			}
			//update the model with selections
			shortcutsModule.setActiveList(checked);
		}
		catch(Throwable t) {
			Log.error(TAG, "ShortcutsSettings error", t);
		}
	}
	
	class ShortcutsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bigList.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself stands in for the item. Callers get an Integer, not a
			// ResolveInfo.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored because every row is a prebuilt view from shortcutsArray.
			return shortcutsArray[position];
		}
		
	}

}
