package com.evtelor.spark.modules.shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Shortcuts module, displays shortcuts to apps on the dashboard and allows the
 * user to configure which apps should be displayed
 *
 */
public class ShortcutsModule extends com.evtelor.spark.Module {

	private List<ResolveInfo> appList;
    private static final String TAG = "Shortcuts";
    private Context context;
    private static ShortcutsModule instance;
	private List<ResolveInfo> bigList;
    
    private PreferencesManager mPreferencesManager;
    
    private ShortcutsModule() {
    	mDataModel = new ShortcutsDataModel();
    	mPreferencesManager = PreferencesManager.getInstance();
    }
    
    /**
     * Lazily created singleton. Synchronized so that concurrent first calls create only one
     * instance.
     */
    public static synchronized ShortcutsModule getInstance() {
        if (instance == null) {
            instance = new ShortcutsModule();
        }
        return instance;
    }
    
    /**
     * Launch the position_th application saved in this.appList
     * @param position The position of the app in this.appList
     */
    public void launchShortcut(int position) {
    	try {
    		// The position indexes appList, the same list the data model exposes to the gallery,
    		// so gallery positions line up with it.
    		AMS.launchApplication(appList.get(position));
    		AnalyticManager.getInstance().record("shortcuts", "launched", "1", true);
    	}
    	catch(Throwable t) {
    		Log.error(TAG, "Error launching shortcut", t);
    	}
    }

    public void refresh() {
    	// Reloads the installed apps and replaces the active list. The result is saved back to
    	// preferences.
    	new ConfigTask().execute((Void)null, (Void)null, (Void)null);
    }
    
    /**
     * 
     * @return The list of all applications
     */
    public List<ResolveInfo> getBigList() {
    	return bigList;
    }
    
    /**
     * 
     * @return The list of apps which will be shown on the dashboard
     */
    public List<ResolveInfo> getActiveList() {
    	return appList;
    }
    
    /**
     * Set the list of enabled apps (apps to be shown on the dashbord)
     * @param list The list to set
     */
    public void setActiveList(List<ResolveInfo> list) {
    	try {
	    	this.appList = list;
	    	// Every new active list is persisted, including the default apps chosen on a first
	    	// load. An empty list is saved as an empty string. The next load then matches nothing
	    	// and falls back to the defaults. A null list, left when ConfigTask fails before
	    	// assigning it, makes the save fail and be logged, and the model then reports size 0.
	    	saveAppsToSettings(appList);
	    	((ShortcutsDataModel)mDataModel).setShortcuts(appList);
	    	mDataModel.notifyModelListeners();
    	}
    	catch(Throwable t) {
    		Log.error(TAG, "ShortcutsModule.setActiveList", t);
    	}
    }

	@Override
	public int getUpdateFrequency(int mode) {
		return -1;
	}

	@Override
    @SuppressWarnings("unchecked")
    protected View generateDashboardView(LayoutInflater inflater) {
		new ConfigTask().execute((Void)null, (Void)null, (Void)null);
        context = inflater.getContext();
        return new ShortcutsModuleView(context, this);
	}

	/**
	 * Read a list of applications (as flat strings) from the settings preferences
	 * and return the actual ResolveInfos for those apps
	 * @param appList The List of ResolveInfos to search through
	 * @return A List containing a ResolveInfo for each app specified in applist
	 * @see saveAppsToSettings
	 */
	private List<ResolveInfo> getAppsFromSettings(List<ResolveInfo> appList) {
		try {
			String shortcuts_settings = mPreferencesManager.getPreference(R.string.SettingsShortcutsEnabledAppsKey);
			if(shortcuts_settings != null) {
				Vector<ResolveInfo> newList = new Vector<ResolveInfo>();
				// The stored format is "activityName:packageName," per app. split drops the
				// trailing empty piece: "a.Main:a,b.Cam:b," gives two keys. The outer loop runs
				// over the keys, so the saved order is kept.
				String[] searchKeys = shortcuts_settings.split(",");
				for(int j=0; j<searchKeys.length; j++) {
					for(int i=0; i<appList.size(); i++) {
						ResolveInfo info = appList.get(i);
						String key = info.activityInfo.name + ":" + info.activityInfo.packageName;
						if(searchKeys[j].equals(key)) newList.add(info);
					}
				}
				return newList;
			}
		}
		catch(Throwable t) {
			Log.error(TAG, "Error getting checked shortcuts", t);
		}
		//return new List of no apps
		return new ArrayList<ResolveInfo>(0);
	}
	
	/**
	 * Saves the list of apps in the input list to the settings preferences
	 * Saves the list as a string of activity names and package names
	 * @param appList
	 * @see getAppsFromSettings
	 */
	private void saveAppsToSettings(List<ResolveInfo> appList) {
		try {
			StringBuilder flatList = new StringBuilder();
			for(int i=0; i<appList.size(); i++) {
				ResolveInfo info = appList.get(i);
				flatList.append(info.activityInfo.name);
				flatList.append(":");
				flatList.append(info.activityInfo.packageName);
				// Every entry ends with a comma, including the last. getAppsFromSettings relies on
				// split discarding the final empty piece.
				flatList.append(",");
			}
			Log.debug(TAG, "****Shortcuts enabled apps setting:\n" + flatList.toString());
			mPreferencesManager.setPreference(R.string.SettingsShortcutsEnabledAppsKey, flatList.toString());
		}
		catch(Throwable t) {
			Log.error(TAG, "Error saving app list", t);
		}
	}
	
	/**
	 * Analyze the big list of installed applications and select certain apps
	 * that are "default" apps (like calendar, email) based on the package name
	 * which contains certain strings
	 * @param appList The List of ResolveInfos to search through
	 * @return The list of default apps contained in applist
	 */
	private List<ResolveInfo> getDefaultApps(List<ResolveInfo> appList) {
		try {
			Vector<ResolveInfo> newList = new Vector<ResolveInfo>();
			//intent to get the default sms app
			Intent msgIntent = new Intent(Intent.ACTION_VIEW);
			// The extra and the MIME type serve only to resolve which activity handles SMS. This
			// intent is never launched.
			msgIntent.putExtra("sms_body", "SMS Message");
			msgIntent.setType("vnd.android-dir/mms-sms");
			
			//get the packagemanager
			PackageManager packageManager = SparkApplication.getInstance().getPackageManager();
			//try to get the default sms app
			ResolveInfo smsApp = packageManager.resolveActivity(msgIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if(smsApp != null) {
				for(int j=0; j<appList.size(); j++) {
					ResolveInfo target = appList.get(j);
					// The match is by package only, and just the first activity of that package is
					// taken.
					if( target.activityInfo.packageName.equals(smsApp.activityInfo.packageName) ) {
						newList.add(target); 
						break;
					}
				}
			}
			// These are substring matches on the lowercased package name, added in this key order
			// after the SMS app. One app can be added more than once if it matches several keys or
			// is also the SMS app.
			String[] searchKeys = {"mail", ".gm", "calendar", "contacts", "camera", "maps", "market"};
			//get the others from their qualified names, searchKeys contains the string
			//which must be in the package name
			for(int j=0; j<searchKeys.length; j++) {
				for(int i=0; i<appList.size(); i++) {
					ResolveInfo info = appList.get(i);
					String pkgName = info.activityInfo.packageName.toLowerCase();
					if(pkgName.contains(searchKeys[j])) newList.add(info);
				}
			}
			//return the list
			return newList;
		}
		catch(Throwable t) {
			Log.error(TAG, "Error getting default apps", t);
		}
		//return an empty List
		return new ArrayList<ResolveInfo>(0);
	}
    
	/**
	 * ConfigTask fetches the lists in background.
	 * It runs asynchronously
	 */
	private class ConfigTask extends AsyncTask<Void, Void, Void> { 

		List<ResolveInfo> myList;

    	/**
    	 * Runs on a background thread. bigList is replaced here while the UI may still hold the
    	 * previous list.
    	 */
    	protected Void doInBackground(Void... x) {
    		try {
    		AMS ams = AMS.getInstance();
            bigList = ams.getApplicationList();
            // This is a shallow copy. It holds the same ResolveInfo objects as bigList, which
            // keeps the reference checks in SettingsActivity valid.
            ArrayList<ResolveInfo> bigCopy = new ArrayList<ResolveInfo>(bigList.size());
            for(int i=0; i<bigList.size(); i++) {
            	bigCopy.add(bigList.get(i));
            }
            myList = getAppsFromSettings(bigCopy);
            if(myList.size() == 0 ) {
            	myList = getDefaultApps(bigCopy);
            }
    		}
    		catch(Throwable t) {
    			Log.error(TAG,"Error in doInBackground",t);
    		}
    		return null;
    	}
    	/**
    	 * Runs on the UI thread, so model listeners and adapter updates happen there.
    	 */
    	protected void onPostExecute(Void x) {
    		try {
    			setActiveList(myList);
    		}
    		catch(Throwable t) {
    			Log.error(TAG, "Error in onPostExecute",t);
    		}
    	}
    }
}
