/*
 * Lists installed applications with an on/off switch each, so the user can hide apps from the grid
 * or show hidden ones again, depending on the mode passed by AppGridActivity. onCreate reads the
 * mode, loads the AMS application list, keeps only the apps whose stored hidden flag fits that
 * mode, and then binds the list through AppGridSettingsAdapter. Each switch holds a SwitchListener
 * for its row position, which toggles the PREFERENCE_KEY_PREFIX plus package name preference and
 * repaints the switch. The list itself is not filtered again while the screen is open.
 */
package com.evtelor.spark.appgrid;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.util.List;

public class AppGridSettings extends ListActivity {

	private static final String TAG = "AppGridSettings";
	private static int WDGTS_SWITCH_ACT = R.drawable.wdgts_switch_act;
	private static int WDGTS_SWITCH_IDLE = R.drawable.wdgts_switch_idle;
	private static int WDGTS_SWITCH_OFF_BG = R.drawable.wdgts_switch_off_bg;
	private static int WDGTS_SWITCH_OFF_FG = R.drawable.wdgts_switch_off_fg;
	private static int WDGTS_SWITCH_ON_BG = R.drawable.wdgts_switch_on_bg;
	private static int WDGTS_SWITCH_ON_FG = R.drawable.wdgts_switch_on_fg;
	/**
	 * Prefix of the per-package preference key; AppGridActivity reads the same key to decide which
	 * apps to leave out of the grid.
	 */
	public static final String PREFERENCE_KEY_PREFIX = "AppGridHidden_";
    
    private LayoutInflater inflater;
    private PackageManager packageManager;
	private List<ResolveInfo> appList;
	/**
	 * Holds APP_GRID_MENU_HIDE or APP_GRID_MENU_SHOW, taken from the launching intent.
	 */
	private int settingsMode;

	private PreferencesManager preferences = PreferencesManager.getInstance();

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_grid_settings_layout);

	// Defaults to hide mode when the extra is missing.
	settingsMode = getIntent().getIntExtra(AppGridActivity.APP_GRID_SETTINGS_MODE, AppGridActivity.APP_GRID_MENU_HIDE);

	if (settingsMode == AppGridActivity.APP_GRID_MENU_HIDE)
	    setTitle(getString(R.string.L_com_Applications_Grid___Hide_Apps));
	else
	    setTitle(getString(R.string.L_com_Applications_Grid___Show_Hiden_Apps));
	
        AMS ams = AMS.getInstance();
        appList = ams.getApplicationList();
        // Keep only the apps that match the current mode (visible ones to hide, hidden ones to show)
        for(int i=0; i<appList.size(); i++) {
            while (i<appList.size()) {
                ResolveInfo ri = appList.get(i);
    		String packageName = ri.activityInfo.packageName;
    		
    		// Here an app counts as hidden when any non-null value is stored for its key.
    		String hiddenAppKey = preferences.getPreference(PREFERENCE_KEY_PREFIX + packageName);
    		
    		if (settingsMode == AppGridActivity.APP_GRID_MENU_HIDE) {
    		    if (hiddenAppKey != null) {
    			appList.remove(ri);
    			continue;
    		    }
    		} else {
    		    if (hiddenAppKey == null) {
    			appList.remove(ri);
    			continue;
    		    }
    		}
    		break;
    	    }
    	}
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        packageManager = inflater.getContext().getPackageManager();

        setListAdapter(new AppGridSettingsAdapter());
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    
    public class AppGridSettingsAdapter extends BaseAdapter {
		public int getCount() {
			return appList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The switch shows off for hidden apps and on otherwise, read fresh from preferences on
		 * each bind. A new SwitchListener is set on every bind because a recycled row can now
		 * stand for a different position.
		 */
		public View getView(int position, View itemView, ViewGroup parent) {
			
			AMS ams = AMS.getInstance();
            ResolveInfo ri = appList.get(position);
    		String packageName = ri.activityInfo.packageName;

            Drawable icon = ams.getIcon(ri);
            String label = ams.getLabel(ri);

    		String key = PREFERENCE_KEY_PREFIX + packageName;

    		String hiddenAppKey = preferences.getPreference(key);

    		int switchResoureId;
    		
    		if (hiddenAppKey != null){
        		switchResoureId = R.drawable.wdgts_switch_off;
    		} else {
    			switchResoureId = R.drawable.wdgts_switch_on;
    		}
    		
            if (itemView != null) {
            	ImageView appgridIcon = (ImageView) itemView.getTag(R.id.appgrid_icon);
            	appgridIcon.setImageDrawable(icon);
            	
            	TextView appgridName = (TextView) itemView.getTag(R.id.appgrid_name);
            	appgridName.setText(label);
            	
            	ImageView switchWidget = (ImageView) itemView.getTag(R.id.wdgts_switch);
            	switchWidget.setImageResource(switchResoureId);
            	switchWidget.setOnClickListener(new SwitchListener(position));
            } else {
            	itemView = inflater.inflate(R.layout.app_grid_settings_item, null);

            	ImageView appgridIcon = (ImageView) itemView.findViewById(R.id.appgrid_icon);
            	appgridIcon.setImageDrawable(icon);
            	itemView.setTag(R.id.appgrid_icon, appgridIcon);
            	
            	TextView appgridName = (TextView) itemView.findViewById(R.id.appgrid_name);
            	appgridName.setText(label);
            	itemView.setTag(R.id.appgrid_name, appgridName);
            	
            	ImageView switchWidget = (ImageView) itemView.findViewById(R.id.wdgts_switch);
            	switchWidget.setImageResource(switchResoureId);
            	itemView.setTag(R.id.wdgts_switch, switchWidget);
            	switchWidget.setOnClickListener(new SwitchListener(position));
            }
            return itemView;
        }
	}
	
	/**
	 * A click is resolved through appList by the position captured when the row was bound.
	 */
	class SwitchListener implements View.OnClickListener {
		int position;
		
		SwitchListener(int position) {
			this.position = position;
		}
		
		public void onClick(View v){
			ResolveInfo ri = appList.get(position);
            
    		String packageName = ri.activityInfo.packageName;
    		String key = PREFERENCE_KEY_PREFIX + packageName;
    		String hiddenApp = preferences.getPreference(key);
    		
        	Log.debug(TAG, "app=" + ri.loadLabel(packageManager) + " is hidden=" + (hiddenApp!=null) + " switching " + (hiddenApp != null ? "on" : "off"));
			
        	// Showing clears the key to null and hiding stores true, which fits the non-null test
        	// used to read it back.
        	if (hiddenApp != null)
        		preferences.setPreference(key, null);
        	else
        		preferences.setPreference(key, true);
        	// Picks the image for the new state, the opposite of the state read before the toggle.
        	int i = (hiddenApp != null) ? R.drawable.wdgts_switch_on :
    				R.drawable.wdgts_switch_off;

        	// The switch is found again through its parent row, then repainted and given a fresh
        	// listener for the same position.
        	View itemView = (View) v.getParent();
           	ImageView switchWidget = (ImageView) itemView.findViewById(R.id.wdgts_switch);
        	switchWidget.setImageResource(i);
        	itemView.setTag(R.id.wdgts_switch, switchWidget);
        	switchWidget.setOnClickListener(new SwitchListener(position));
		}
	}

}
