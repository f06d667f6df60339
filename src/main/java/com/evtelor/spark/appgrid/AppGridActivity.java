/*
 * Shows a launcher grid that puts a fixed set of promoted entries first and the installed
 * applications from AMS after them. The refresh method runs on every resume and on each package
 * broadcast. It reloads the installed list, drops apps whose hidden preference is set, rebuilds
 * the promoted list without packages already present, and redraws the grid. The adapter and the
 * click handler share xlApps and appList, and both map a grid position to one of the two lists by
 * the size of xlApps. The time spent between resume and pause is recorded through AnalyticManager.
 */
package com.evtelor.spark.appgrid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.AppGridApp;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class AppGridActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra key that carries the id of the chosen menu item to AppGridSettings, which reads
	 * it to pick hide or show mode.
	 */
	public static final String APP_GRID_SETTINGS_MODE = "APP_GRID_SETTINGS_MODE";
	public static final int APP_GRID_MENU_HIDE = 1;
	public static final int APP_GRID_MENU_SHOW = 2;

	private static final String TAG = AppGridActivity.class.getSimpleName();
	
	private BroadcastReceiver mApplicationsReceiver;
	private LayoutInflater inflater;
	private List<AppGridApp> xlApps;
	private GridView appGridView;
	private List<ResolveInfo> appList;
	/**
	 * Wall-clock time of the last onResume; onPause subtracts it to get the time spent in the
	 * grid.
	 */
	private long timeStarted;

	/**
	 * The four arrays are parallel: index i of each gives the icon, label, URL and package of one
	 * promoted entry, so they must keep the same length. buildXlAppsList iterates by the length of
	 * xlLabelIds.
	 */
	private static final int [] xlIconIds = { R.drawable.vringo, R.drawable.lookout_app_icon_64x64 };
	private static final int [] xlLabelIds = { R.string.vringo_lbl, R.string.lookout_lbl };
	private static final int [] xlUrlIds = { R.string.vringo_url, R.string.lookout_url };
	private static final int [] xlPkgIds = { R.string.vringo_pkg, R.string.lookout_pkg };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_grid_layout);

        // Starts empty so the adapter's getCount works before the first refresh fills the lists.
        xlApps = new ArrayList<AppGridApp>();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        appGridView = (GridView) findViewById(R.id.app_grid);
        appGridView.setAdapter(new AppGridAdapter());
        appGridView.setOnItemClickListener(this);

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as this activity instance.
        registerIntentReceivers();
    }

    @Override
    public void onResume() {
    	refresh();
		super.onResume();
		timeStarted = System.currentTimeMillis();
    }

	@Override
	public void onPause() {
		super.onPause();
		long timeSpent = System.currentTimeMillis() - timeStarted;
		AnalyticManager.getInstance().record("appgrid", "timespent", Long.toString(timeSpent), true);
	}

    @Override
    public void onDestroy() {
    	unregisterReceiver(mApplicationsReceiver);
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, APP_GRID_MENU_HIDE, 0, getString(R.string.L_com_Hide)).setIcon(R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, APP_GRID_MENU_SHOW, 0, getString(R.string.L_com_Show)).setIcon(R.drawable.ic_menu_add);
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Attaching the intent and returning false lets the framework's default handling start
		// AppGridSettings with the item id as the mode, so both menu entries open the same screen.
		Intent settingsIntent = new Intent(this, AppGridSettings.class);
		settingsIntent.putExtra(APP_GRID_SETTINGS_MODE, item.getItemId());
		item.setIntent(settingsIntent);
		return false;
    }

    public void refresh() {
        try {
			// This list is filtered in place by filterHiddenApps, and the same instance is then
			// used by the adapter and by clicks.
			appList = AMS.getInstance().getApplicationList();

			Log.debug(TAG, "Appgrid appList size: " + appList.size());
			
			filterHiddenApps();
			
			xlApps = buildXlAppsList(appList);
			
			appGridView.invalidateViews();
        } catch (Throwable t) {
        	Log.error(TAG, "AppGrid error", t);
        }
    }

	/**
	 * Removes every app whose preference under PREFERENCE_KEY_PREFIX plus package name reads true,
	 * defaulting to false so apps without a stored value stay visible. Matches are gathered first
	 * and removed after the loop, because removing from appList during the for-each would throw
	 * ConcurrentModificationException.
	 */
	private void filterHiddenApps() {
		String keyPrefix = AppGridSettings.PREFERENCE_KEY_PREFIX;
		
		List<ResolveInfo> filteredApps = new ArrayList<ResolveInfo>();
		
		for (ResolveInfo ri : appList) {
			String packageName = ri.activityInfo.packageName;

			String key = keyPrefix + packageName;

			if(PreferencesManager.getInstance().getPreference(key, false)){
				filteredApps.add(ri);
			}
		}
		
		appList.removeAll(filteredApps);
	}

	/**
	 * Builds a fresh promoted list from the parallel arrays. The check runs against appList after
	 * hidden apps were removed, so an entry is dropped only when its package matches a
	 * still-visible installed activity. A null list or a null package keeps the entry.
	 */
	private List<AppGridApp> buildXlAppsList(List<ResolveInfo> appList) {

		List<AppGridApp> xlApps = new ArrayList<AppGridApp>();
		for(int i=0; i<xlLabelIds.length; i++) {
			AppGridApp xlApp = new AppGridApp(this, xlIconIds[i], xlLabelIds[i], xlUrlIds[i], xlPkgIds[i]);
			boolean removePkg = false;

			String pkgName = xlApp.getPkg();

			// Skip promoted apps that are already installed
			if (appList != null && pkgName != null) {
				for(ResolveInfo rInfo : appList) {
					ActivityInfo aInfo = rInfo.activityInfo;
					if (aInfo != null && pkgName.equals(aInfo.packageName)) {
						removePkg = true;
						break;
					}
				}
			}
			if (!removePkg)
				xlApps.add(xlApp);
		}

		return xlApps;
	}

	/**
	 * Positions below xlApps.size() are promoted entries, opened as ACTION_VIEW on their URL; the
	 * rest index into appList shifted by that size. Example: with two promoted entries, position 5
	 * launches appList.get(3).
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int size = xlApps.size();
		if (size <= position) {
			AMS.launchApplication(appList.get(position - size));
		} else {
			try {
				AppGridApp xlApp = xlApps.get(position);

				Log.debug(TAG, "uri = " + xlApp.getUrl().toString());
						
				Intent intent = new Intent(Intent.ACTION_VIEW, xlApp.getUrl());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				AnalyticManager.getInstance().record("appgrid", "appclicked", xlApp.getUrl().toString(), true);
			} catch (Exception e) {
				Log.error(TAG, "Unable to start app", e);
			}
		}
	}

	class AppGridAdapter extends BaseAdapter {

        public int getCount() {
            if (appList == null)
            	return xlApps.size();
            else
            	return appList.size() + xlApps.size();
        }

        public Object getItem(int position) {
        	// Returns a ResolveInfo for installed apps but the URL for promoted ones, so callers
        	// must check the type.
        	if (xlApps.size() <= position)
        		return appList.get(position - xlApps.size());
        	else
        		return xlApps.get(position).getUrl();
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View itemView, ViewGroup parent) {
        	View retval = null;
        	if (xlApps.size() <= position)
        		retval = getAppListView(position - xlApps.size(), itemView);
        	else
        		retval = getXlAppView(position, itemView);
        	return retval;
        }

        private View getAppListView(int position, View itemView) {
        	AMS ams = AMS.getInstance();
            ResolveInfo ri = appList.get(position);

            Drawable icon = ams.getIcon(ri);
            CharSequence label = ams.getLabel(ri);

        	return getView(itemView, icon, label);
        }

        private View getXlAppView(int position, View itemView) {
            AppGridApp xlApp = xlApps.get(position);

            Drawable icon = xlApp.getIcon();
            CharSequence label = xlApp.getLabel();

        	return getView(itemView, icon, label);
        }

        /**
         * A recycled item view keeps its icon and label children as tags keyed by their view ids,
         * so rebinding skips findViewById. A new view is inflated and tagged on first use.
         */
        private View getView(View itemView, Drawable icon, CharSequence label) {
        	View retval = itemView;
            if (retval != null) {
            	ImageView appgridIcon = (ImageView) retval.getTag(R.id.appgrid_icon);
            	appgridIcon.setImageDrawable(icon);
            	TextView appgridName = (TextView) retval.getTag(R.id.appgrid_name);
            	appgridName.setText(label);
            } else {
            	retval = inflater.inflate(R.layout.app_grid_item, null);

            	ImageView appgridIcon = (ImageView) retval.findViewById(R.id.appgrid_icon);
            	appgridIcon.setImageDrawable(icon);
            	retval.setTag(R.id.appgrid_icon, appgridIcon);
            	TextView appgridName = (TextView) retval.findViewById(R.id.appgrid_name);
            	appgridName.setText(label);

            	retval.setTag(R.id.appgrid_name, appgridName);
            }
            return retval;
        }
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so the filter matches them only once this
        // scheme is added.
        filter.addDataScheme("package");

        mApplicationsReceiver = new ApplicationsIntentReceiver();
        registerReceiver(mApplicationsReceiver, filter);
    }

    private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Reloads the AMS data first so that the following refresh reads the changed set of
        	// packages.
        	AMS.getInstance().refresh();
        	refresh();
        }
    }

}
