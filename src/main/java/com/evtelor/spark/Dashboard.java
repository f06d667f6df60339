/*
 * Runs the home dashboard screen: a tray of call, app-grid and browser buttons above a vertical
 * list of module views, one per enabled module in the registry. onResume starts InitServicesTask
 * once; it shows a splash while services start, then initializeView sets the main layout and
 * either asks which of two social modules to enable (first run only) or starts
 * ConfigDashboardTask. That task instantiates enabled modules in the background, inflates each
 * view on the UI thread, then publishes dashboardModel, registers for registry changes and sets
 * initialized. From then on, resume and pause show or hide module views and start or stop a
 * 30-second refresh of their last-updated labels. The activity also forwards other components'
 * startActivityForResult calls and routes each result back to its listener.
 */
package com.evtelor.spark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evtelor.spark.appgrid.AppGridActivity;
import com.evtelor.spark.modules.shortcuts.ShortcutsModule;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.os.ActivityResultListener;
import com.evtelor.spark.os.Registration;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.settings.SettingsPrefs;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;
import com.evtelor.spark.util.Registry;
import com.tapjoy.TapjoyConnect;

import java.util.List;
import java.util.Vector;

/**
 * The nested class ActivityProxy below shadows the interface of the same name, which is why the
 * implemented interface is written with its full package name.
 */
public class Dashboard extends Activity implements com.evtelor.spark.os.ActivityProxy, Registry.RegistryListener,
		DialogInterface.OnDismissListener {

	private static final String TAG = "Dashboard";
	private static final int SPLASH_TIMEOUT = 2; // seconds in splash
	private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
	private static final int SOCIAL_CHOOSER_DIALOG = 100;
	/**
	 * Interval in milliseconds (30 seconds) between refreshes of the modules' last-updated labels.
	 */
	private static final int MODULE_REFRESH_RATE = 30000;

	/**
	 * Static, so request codes keep counting across every Dashboard instance in the process,
	 * starting at 0.
	 */
	private static int activityProxyId = 0;
	/**
	 * Pending forwarded requests; each entry is removed when its result arrives in
	 * onActivityResult.
	 */
	private Vector<ActivityProxy> proxiedActivities;
	/**
	 * Index 0 is the first chooser item and index 1 the second; onDismiss writes them to the two
	 * module-enabled preferences.
	 */
	private boolean[] selectedSocials;
	private Dialog socialChooser;

	/**
	 * Position i holds the view at child index i of the module container; the container has one
	 * extra trailing spacer child after the last module.
	 */
	private Vector<ModelItem>	dashboardModel;
	private BroadcastReceiver	mApplicationsReceiver;
	private ProgressDialog		mProgressDlg;
	/**
	 * Becomes true only after ConfigDashboardTask finishes; guarded by synchronized(this) where it
	 * gates module changes and lifecycle work.
	 */
	private boolean 			initialized;
	private InitServicesTask 	mInitTask;
	private ConfigDashboardTask	mConfigTask;
	private	DisplayMetrics		mDisplayMetrics;
	private static Dashboard	instance;
	private Handler				mHandler;

	private long	timeStarted;

	/**
	 * Reschedules itself after each refresh, forming a chain that onPause breaks with
	 * removeCallbacks.
	 */
	private Runnable mRefreshLastUpdatedTask = new Runnable() {
		@Override
		public void run() {
			try {
			    moduleViewsRefreshLastUpdated();
				// Posted only after the refresh, so labels update every 30 seconds for as long as
				// the chain is not removed.
				mHandler.postDelayed(this, MODULE_REFRESH_RATE);
			} catch (Throwable t) {
				Log.error(TAG, "Problem in mRefreshLastUpdatedTask", t);
			}
		}
	};

	public DisplayMetrics getDisplayMetrics() {
		return mDisplayMetrics;
	}

	public int getDisplayDensityDpi() {
		return mDisplayMetrics.densityDpi;
	}

	public static Dashboard getInstance() {
		return instance;
	}

	@Override
	public void proxyActivity(Intent i) {
		try {
			startActivity(i);
		} catch (Throwable t) {
			Log.error(TAG, "Error in proxyActivity", t);
		}
	}

	@Override
	public void proxyActivityForResult(Intent i, int id, ActivityResultListener listener) {
		try {
			// The caller's id is kept as inner_id while a fresh process-wide outer_id is used as
			// the real request code, so ids chosen by different callers cannot clash. For example,
			// with the counter at 2 and a caller id of 5, the activity is started with code 2 and
			// the result reaches the listener as 5.
			ActivityProxy ap = new ActivityProxy(i, id, listener);
			if (proxiedActivities == null) {
				proxiedActivities = new Vector<ActivityProxy>();
			}
			proxiedActivities.add(ap);
			startActivityForResult(i, ap.outer_id);
		} catch (Throwable t) {
			Log.error(TAG, "Error in proxyActivityForResult", t);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
		case R.id.MainMenuSparkId:
			startActivity(new Intent(Dashboard.this, SettingsPrefs.class));
			break;
		case R.id.MainMenuWallpaperId:
			AMS.launchGlobalWallpaper();
			break;
		case R.id.MainMenuSearchId:
			AMS.launchGlobalSearch();
			break;
		case R.id.MainMenuSettingsId:
			AMS.launchGlobalSettings();
			break;
		default:
			Log.debug(TAG, "Unknown Menu item selected: " + item.getTitle().toString());
			// Returning false lets the platform handle items this menu does not know.
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retval;

		// Only the first key-up of a press counts; repeats fall through to the default handling.
		if (keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0) {
            AMS.launchGlobalSearch();
            retval = true;
        } else if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
        	retval = true;
        } else
        	retval = super.onKeyUp(keyCode, event);

        return retval;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    Log.debug(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onModuleStateChange(String name, boolean enabled) {
		synchronized (this) {
			// Before the first build finishes there is no model to edit, so the event is dropped
			// here.
			if (!initialized) {
				// we haven't finished initializing the view yet
				return;
			}
		}
		
		Log.info(TAG, "Dashboard, change module visibility for " + name + " to " + enabled);
		try {
			ViewGroup dashboardViews = (ViewGroup)findViewById(R.id.dashboard_module_views);
			LayoutInflater inflater = 
	          (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			// Removal takes the first model item with a matching name and deletes the view and the
			// model entry at the same position, keeping the two aligned.
			if (!enabled) {
				// find the moduleInfo associated with the View
				for (int i = 0; i < dashboardModel.size(); i++) {
					ModelItem item = dashboardModel.elementAt(i);
					if (item.info.getName().equals(name)) {
						// just remove the view and the modelItem
						dashboardViews.removeView(item.view);
						dashboardViews.invalidate();
						dashboardModel.remove(i);
						break;
					}
				}
			} else {
				Registry registry = Registry.getInstance();
				List<Registry.ModuleInfo> moduleList = registry.getModuleList();
				for (int i=0; i<moduleList.size(); i++) {
					Registry.ModuleInfo info = moduleList.get(i);
					if (info.getName().equals(name)) {
						Log.debug(TAG, "Inflating module view for " + name);
						long now = System.currentTimeMillis();
	
						// A view still attached to another parent would make addView throw
						// IllegalStateException, so it is detached first.
						Module m = info.getModule();
						View moduleView = m.getDashboardView(inflater);
						ViewGroup parent = (ViewGroup)moduleView.getParent();
						if (parent != null) {
							Log.debug(TAG, "Removing view from old parent");
							parent.removeView(moduleView);
						}
	
						long then = System.currentTimeMillis();
						Log.debug(TAG, "    View inflationTime for " + name + "[" + (then-now) + "]");
	
						// make sure we add it to the model in the right place
						boolean added = false;
						// Keeps the model sorted by registry index by inserting before the first
						// item with a larger index. With indices 1, 4, 7 and a new module at 5, j
						// stops at 2 and the view goes before the one for 7.
						for (int j = 0; j < dashboardModel.size(); j++) {
							ModelItem item = dashboardModel.elementAt(j);
							if (item.info.getIndex() > info.getIndex()) {
								dashboardModel.add(j, new ModelItem(moduleView, info));
								dashboardViews.addView(moduleView, j);
								added = true;
								break;
							}
						}
	
						// No larger index was found, so the module goes last among modules. After
						// the add the model size is n+1, and inserting at child index n puts it
						// just before the trailing spacer, which moves down one place.
						if (!added) {
							dashboardModel.add(new ModelItem(moduleView, info));
							dashboardViews.addView(moduleView, dashboardModel.size()-1);
						}
	
						dashboardViews.invalidate();
						break;
					}
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "onModuleStateChange", t);
		}
	}

	@Override
	public void onModuleIndexChange(String name, int oldIndex, int newIndex) {
		Log.info(TAG, "Dashboard, change module index for " + name + " to " + newIndex);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.debug(TAG, "onDismiss called for dialog dismissal...");

		try {
			// Only the social chooser triggers setup here; the chooser is not cancelable, so this
			// runs once its OK button dismisses it.
			if (dialog == socialChooser) {
				PreferencesManager prefsMgr = PreferencesManager.getInstance();
				prefsMgr.setPreference("com.evtelor.spark.modules.facebook.FacebookModule_enabled", selectedSocials[0]);
				prefsMgr.setPreference("com.evtelor.spark.modules.twitter.TwitterModule_enabled", selectedSocials[1]);

				Log.debug(TAG, "Starting ConfigDashboardTask...");
				mConfigTask = new ConfigDashboardTask();
				mConfigTask.execute(null, null, null);

				// Setting this flag makes initializeView skip the chooser and go straight to
				// ConfigDashboardTask on later runs.
				prefsMgr.setPreference(getString(R.string.SettingsAgreementHasShown), true);
			} else {
				Log.debug(TAG, "Dismissed dialog wasn't socialChooser");
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in onDismiss", t);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the first created instance is kept; a later Dashboard does not replace it.
		if (instance == null) {
			instance = this;
		}

		try {
			// Listens for packages being added, removed or changed for as long as the activity
			// lives; onDestroy unregisters it.
			registerIntentReceivers();

			mDisplayMetrics = new DisplayMetrics();
			mHandler = new Handler();
		    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		    AnalyticManager.getInstance().record("dashboard", "started", "1", true);
		} catch (Throwable t) {
			Log.error(TAG, "Error Dashboard.onCreate()", t);
		}
	}

	@Override
	protected void onStart() {
		Log.debug(TAG, "- - - - - - ONSTART Dashboard[" + initialized + "]");

		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.debug(TAG, "- - - - - - ONRESUME Dashboard[" + initialized + "]");
		timeStarted = System.currentTimeMillis();

		try {
			synchronized (this) {
				// Already built: module views are told they are visible and the label refresh
				// chain is restarted. Removing callbacks before posting keeps just one chain
				// running.
				if (initialized) {
					moduleViewsOnShow();
					mHandler.removeCallbacks(mRefreshLastUpdatedTask);
					mHandler.postDelayed(mRefreshLastUpdatedTask, MODULE_REFRESH_RATE);
				} else if (!initialized && mInitTask == null) {
					mInitTask = new InitServicesTask();
					mInitTask.execute(null, null, null);
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "Exception in onResume()", t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.debug(TAG, "- - - - - - ONPAUSE Dashboard[" + initialized + "]");

        // Time on screen since the latest onResume, recorded in milliseconds.
        long timeSpent = System.currentTimeMillis() - timeStarted;
        AnalyticManager.getInstance().record("dashboard", "timespent", Long.toString(timeSpent), true);

		synchronized (this) {
			if (initialized) {
		        moduleViewsOnHide();
				mHandler.removeCallbacks(mRefreshLastUpdatedTask);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.debug(TAG, "- - - - - - ONSTOP Dashboard[" + initialized + "]");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		synchronized (this) {
			try {
				unregisterReceiver(mApplicationsReceiver);

				// help the gc
				proxiedActivities = null;
				mApplicationsReceiver = null;
				dashboardModel = null;
				// The registry listener is added only when ConfigDashboardTask finishes, which is
				// also when initialized is set, so it is removed only in that case.
				if (initialized)
					Registry.getInstance().removeListener(this);
				initialized = false;

				TapjoyConnect.onDestroy();

			} catch (Throwable t) {
				Log.error(TAG, "Error in Dashboard.onDestroy()", t);
			}

			Log.debug(TAG, "- - - - - - ONDESTROY Dashboard[" + initialized + "]");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.debug(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.debug(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case SOCIAL_CHOOSER_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.L_social_chooser);
			builder.setIcon(R.drawable.social_icon);
			// Not cancelable, so back or an outside tap cannot close it; only OK dismisses it and
			// so reaches onDismiss.
			builder.setCancelable(false);

			final CharSequence[] items = { "Facebook", "Twitter" };
			// Both choices start checked, and the listener below keeps the array in step with the
			// checkboxes.
			this.selectedSocials = new boolean[2];
			this.selectedSocials[0] = true;
			this.selectedSocials[1] = true;		

			builder.setMultiChoiceItems(items, this.selectedSocials,
			        new DialogInterface.OnMultiChoiceClickListener() {
			    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			    	selectedSocials[which] = isChecked;
			    }
			});
			builder.setPositiveButton(R.string.L_dialog_ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			        socialChooser.dismiss();
			   }
			});

			this.socialChooser = builder.create();
			// Routes dismissal to this activity's onDismiss, where the choices are saved and the
			// dashboard build starts.
			this.socialChooser.setOnDismissListener(this);

			dialog = this.socialChooser;
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (proxiedActivities != null) {
				for (int i=0; i<proxiedActivities.size(); i++) {
					ActivityProxy ap = proxiedActivities.elementAt(i);
					// Only the first match is delivered; the loop stops right after removing it,
					// so the index shift from remove does no harm.
					if (ap.outer_id == requestCode) {
						proxiedActivities.remove(i);
						try {
							ap.listener.onActivityResult(ap.inner_id, resultCode, data);
						} catch (Throwable t) {
							Log.error(TAG, "Error calling module's onActivityResult", t);
						}
						break;
					}
				}
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in onActivityResult", t);
		}
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry package: URIs, and without this scheme the filter would not
		// match them.
		filter.addDataScheme("package");
	 
		if (mApplicationsReceiver == null) {
			mApplicationsReceiver = new ApplicationsIntentReceiver();
		}
		registerReceiver(mApplicationsReceiver, filter);
	}

	/**
	 * Runs on the UI thread once services are ready. It replaces the splash with the main layout,
	 * wires the three tray buttons and then starts module setup by one of two paths.
	 */
	private void initializeView() {
		try {
			setContentView(R.layout.main);
	
			Runnable callButton = new Runnable() {
				public void run() {
					try {
						AMS.launchDialer();
						AnalyticManager.getInstance().record("dashboard", "dialerlaunched", "1", true);
					} catch (Throwable t) {
						Log.error(TAG, "Error launching dialer", t);
					}
			    }
			};
			// Each tray icon gets a listener that flashes its own glow view on touch and runs the
			// action on release.
			OnTouchListener callButtonListener = new ButtonOnTouchListener(callButton, 
					findViewById(R.id.phonetop_tray_glow_call));
			findViewById(R.id.phonetop_tray_call_icon).setOnTouchListener(callButtonListener);
	
			Runnable appsButton = new Runnable() {
				public void run() {
					try {
						startActivity(new Intent(Dashboard.this, AppGridActivity.class));
						AnalyticManager.getInstance().record("dashboard", "appgridlaunched", "1", true);
					} catch (Throwable t) {
						Log.error(TAG, "Error launching app grid", t);
					}
			    }
			};
			OnTouchListener appsButtonListener = new ButtonOnTouchListener(appsButton, 
					findViewById(R.id.phonetop_tray_glow_appgrid));
			findViewById(R.id.phonetop_tray_appgrid_icon).setOnTouchListener(appsButtonListener);
	
			Runnable webButton = new Runnable() {
				public void run() {
					try {
						AMS.launchBrowser(null);
						AnalyticManager.getInstance().record("dashboard", "browserlaunched", "1", true);
					} catch (Throwable t) {
						Log.error(TAG, "Error launching browser", t);
					}
			    }
			};
			OnTouchListener webButtonListener = new ButtonOnTouchListener(webButton, 
					findViewById(R.id.phonetop_tray_glow_web));
			findViewById(R.id.phonetop_tray_web_icon).setOnTouchListener(webButtonListener);

			PreferencesManager prefsMgr = PreferencesManager.getInstance();
			// On first run the chooser is shown and its dismissal starts ConfigDashboardTask;
			// otherwise the task starts now unless one is already running.
			boolean agreementShown = prefsMgr.getPreference(getString(R.string.SettingsAgreementHasShown), false);
			if (!agreementShown) {
				this.showDialog(SOCIAL_CHOOSER_DIALOG);
			} else if (this.mConfigTask == null) {
				this.mConfigTask = new ConfigDashboardTask();
				this.mConfigTask.execute(null, null, null);
			}
		} catch (Throwable t) {
			Log.error(TAG, "Error in initializeView", t);
		}
	}

	/**
	 * Rebuilds every module view from scratch. initialized is cleared first so registry events are
	 * ignored and the stale model is not used until the new build ends.
	 */
	private void reinitializeView() {
		synchronized (this) {
			try {
				// have to do this to ensure we get the model right
				ViewGroup dashboardViews = (ViewGroup)findViewById(R.id.dashboard_module_views);
				// Skipped while a build is running, since that task will publish a fresh model
				// itself.
				if (dashboardViews != null && mConfigTask == null) {
					initialized = false;
					dashboardModel = null;
					dashboardViews.removeAllViews();
					mConfigTask = new ConfigDashboardTask();
					mConfigTask.execute(null, null, null);
				}
			} catch (Throwable t) {
				Log.error(TAG, "Error in reinitializeView", t);
			}
		}
	}

	/**
	 * Each show makes a new dialog; hiding cancels and forgets the current one, and does nothing
	 * when none is showing.
	 */
	private void showProgress(boolean show) {
		if (show) {
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setMessage(getString(R.string.L_twitter_Load));
			mProgressDlg.show();
		} else {
			if (mProgressDlg != null) {
				mProgressDlg.cancel();
				mProgressDlg = null;
			}
		}
	}

	private void moduleViewsOnShow() {
		try {
			ViewGroup dashboardViews = (ViewGroup)findViewById(R.id.dashboard_module_views);
			if (dashboardViews != null) {
				int count = dashboardViews.getChildCount();
				// Fewer children than model items means module views went missing from the
				// container, so the whole list is rebuilt instead of notified. With three modules
				// plus the spacer the count is normally 4.
				if (initialized && count < dashboardModel.size()) {
					reinitializeView();
				} else if (count > 0) {
					for (int i=0; i<count; i++) {
						try {
							// Children that are not ModuleView, such as the trailing spacer, fail
							// the cast and are skipped by the empty catch.
							ModuleView v = (ModuleView)dashboardViews.getChildAt(i);
							v.onShow();
						} catch (Throwable t) {
							// do nothing
						}
					}
				}
			}

		} catch (Throwable t) {
			Log.error(TAG, "Error in moduleViewsOnShow", t);
		}
	}

	private void moduleViewsOnHide() {
		try {
			ViewGroup dashboardViews = (ViewGroup)findViewById(R.id.dashboard_module_views);
			if (dashboardViews != null) {
				int count = dashboardViews.getChildCount();
				for (int i=0; i<count; i++) {
					try {
						ModuleView v = (ModuleView)dashboardViews.getChildAt(i);
						v.onHide();
					} catch (Throwable t) {
						// do nothing
					}
				}
			}

		} catch (Throwable t) {
			Log.error(TAG, "Error in moduleViewsOnHide", t);
		}
	}

	/**
	 * Asks each module view to redraw its last-updated label; called from the 30-second refresh
	 * chain.
	 */
	private void moduleViewsRefreshLastUpdated() {
		try {
			ViewGroup dashboardViews = (ViewGroup)findViewById(R.id.dashboard_module_views);
			if (dashboardViews != null) {
				int count = dashboardViews.getChildCount();
				for (int i=0; i<count; i++) {
					try {
						ModuleView v = (ModuleView)dashboardViews.getChildAt(i);
						v.refreshLastUpdated();
					} catch (Throwable t) {
						// do nothing
					}
				}
			}

		} catch (Throwable t) {
			Log.error(TAG, "Error in moduleViewsRefreshLastUpdated", t);
		}
	}

	
	// ****************************************************************************
	// NESTED CLASSES
	// ****************************************************************************

	// ---------------------------------------------------------------------------
	// class ApplicationsIntentReceiver
	// ---------------------------------------------------------------------------
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		/**
		 * Any package change refreshes application data in AMS, then the shortcuts module on the
		 * UI thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.debug(TAG, "ApplicationsIntentReceiver firing refresh to AMS...");
			AMS.getInstance().refresh();
			// need to get main thread to do this
			Dashboard.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShortcutsModule.getInstance().refresh();
				}
			});
		}
	}

	// ---------------------------------------------------------------------------
	// class InitServicesTask
	// ---------------------------------------------------------------------------
	private class InitServicesTask extends AsyncTask<Void, Void, Void> {

	    public InitServicesTask() {
			Log.debug(TAG, "************************* New " + this.getClass().getSimpleName() + " ************************");
		}

		private SparkApplication spark;

		/**
		 * Runs on the UI thread before the background work; it stores the application object that
		 * doInBackground reads and shows the splash only when services still need starting.
		 */
		protected void onPreExecute() {
			try {
			    spark = SparkApplication.getInstance();
			    if (!spark.servicesInitialized()) {
		        	setContentView(R.layout.spark_splash);
		        }
			} catch (Throwable t) {
				Log.error(TAG, "Error in onPreExecute", t);
			}
	    }

	    protected Void doInBackground(Void... params) {
	    	try {
			    if (!spark.servicesInitialized()) {
			    	long start = System.currentTimeMillis();
			    	spark.initializeServices();
			    	long delta = System.currentTimeMillis() - start;

			    	Log.debug(TAG, "Services initialized in " + delta + "ms");

			    	// Pads the splash to at least SPLASH_TIMEOUT seconds. If services start in 500
			    	// ms, the thread sleeps 1500 ms more; if they take 2500 ms, there is no sleep.
			    	if (delta < SPLASH_TIMEOUT * 1000) {
			    		Thread.sleep((SPLASH_TIMEOUT * 1000) - delta);
			    	}
			    }
	    	} catch (Throwable t) {
	    		Log.error(TAG, "Error in doInBackground", t);
	    	}

			return null;
	    }

	    protected void onPostExecute(Void result) {
	    	try {
	    		Log.debug(TAG, "Initializing Dashboard...");
	    		// Runs on the UI thread whether or not services started without error, since
	    		// doInBackground logs and swallows failures.
	    		initializeView();
	    	} catch (Throwable t) {
	    		Log.error(TAG, "Error in onPostExecute", t);
	    	}
	    }
	}

	// ---------------------------------------------------------------------------
	// class ConfigDashboardTask
	// ---------------------------------------------------------------------------
	private class ConfigDashboardTask extends AsyncTask<Void, Registry.ModuleInfo, Void> {

		/**
		 * Builds the module list in three stages: setup and progress dialog on the UI thread,
		 * module creation in the background, and one view inflation per published module back on
		 * the UI thread.
		 */
		public ConfigDashboardTask() {
			Log.debug(TAG, "************************* New " + this.getClass().getSimpleName() + " ************************");
		}

		private ViewGroup 				dashboardViews;
		private LayoutInflater			inflater;
		private Vector<ModelItem> 		model;

	    protected void onPreExecute() {
	    	try {
				// The container and inflater are captured on the UI thread; model collects items
				// privately until onPostExecute publishes it.
				dashboardViews = (ViewGroup)findViewById(R.id.dashboard_module_views);
				inflater = (LayoutInflater)Dashboard.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				model = new Vector<ModelItem>();
	
				showProgress(true);
	    	} catch (Throwable t) {
	    		Log.error(TAG, "Error in onPreExecute", t);
	    	}
	    }

	    protected Void doInBackground(Void... params) {
	    	try {
			    // check external storage...
		        String state = Environment.getExternalStorageState();
		        Log.debug(TAG, "doInBackgroundStorage state: " + state);
		    	// Polls every 500 ms while external storage is still being checked, then continues
		    	// whatever the final state is.
		    	while (state.equals(Environment.MEDIA_CHECKING)) {
		    		Log.debug(TAG, "Storage state: " + state);
		    		try {
		    			Thread.sleep(500);
		    		} catch (Throwable t) {
		    			Log.error(TAG, "Problem sleeping background thread waiting for sd card", t);
		    		}
		    		state = Environment.getExternalStorageState();
		    	}
	
		    	// register the user
		    	Registration registration = Registration.getInstance();
		    	registration.sendRegistration();

				Log.debug(TAG, "Starting module instantiation...");
				Registry registry = Registry.getInstance();
				List<Registry.ModuleInfo> moduleList = registry.getModuleList();
	
				// Registry order decides view order, since each enabled module is published in
				// turn and appended to the container.
				for (int i = 0; i < moduleList.size(); i++) {
					Registry.ModuleInfo m = moduleList.get(i);
					if (m.isEnabled()) {
						Log.debug(TAG, "Instantiating " + m.getName() + "...");
						// Creating the module here keeps that work off the UI thread;
						// onProgressUpdate then only asks it for its view.
						m.getModule();
						publishProgress(m);
					}
				}
	    	} catch (Throwable t) {
	    		Log.error(TAG, "Error in doInBackground", t);
	    	}

	    	return null;
	    }

		/**
		 * Only one ModuleInfo is passed per publishProgress call, so just the first element is
		 * read.
		 */
		protected void onProgressUpdate(Registry.ModuleInfo... moduleInfo) {
			try {
				Registry.ModuleInfo mi = moduleInfo[0];
				
				Log.debug(TAG, "Inflating module view for " + mi.getName());
				long now = System.currentTimeMillis();
		
				Module m = mi.getModule();
				View moduleView = m.getDashboardView(inflater);
				// A view kept from an earlier build may still have a parent, and addView would
				// throw IllegalStateException for it.
				ViewGroup parent = (ViewGroup)moduleView.getParent();
				if (parent != null) {
					Log.debug(TAG, "Removing view from old parent");
					parent.removeView(moduleView);
				}
		
				long then = System.currentTimeMillis();
				Log.debug(TAG, "    View inflationTime for " + mi.getName() + "[" + (then-now) + "]");
		
				// Model item and child are appended together so both stay at the same index.
				model.add(new ModelItem(moduleView, mi));
				dashboardViews.addView(moduleView);
				dashboardViews.invalidate();
			} catch (Throwable t) {
				Log.error(TAG, "Error in onProgressUpdate", t);
			}
		}

		protected void onPostExecute(Void result) {
			try {
				showProgress(false);
		
				// put in a little something for empty space at the bottom
				final float scaleDensity = Dashboard.this.getResources().getDisplayMetrics().density;
				View emptyModuleView = new View(Dashboard.this);
		        emptyModuleView.setBackgroundColor(0);
		        // Spacer height is 70 density-independent pixels; at density 1.5 that is 105
		        // pixels.
		        emptyModuleView.setMinimumHeight((int)(70 * scaleDensity));
		        emptyModuleView.setMinimumWidth(1);
				dashboardViews.addView(emptyModuleView);
				dashboardViews.invalidate();
		
				// The model is handed over only after every progress update has run, so
				// dashboardModel never holds a partial list.
				Dashboard.this.dashboardModel = this.model;
				this.model = null;

				// Registered only now, so module state changes can find the published model.
				Registry.getInstance().addListener(Dashboard.this);

				initialized = true;
				// The first build comes after onResume, so the label refresh starts here.
				mHandler.removeCallbacks(mRefreshLastUpdatedTask);
				mHandler.postDelayed(mRefreshLastUpdatedTask, MODULE_REFRESH_RATE);
			} catch (Throwable t) {
				Log.error(TAG, "Error in onPostExecute", t);
			}

			// Cleared outside the try so a failed build still lets initializeView or
			// reinitializeView start another one.
			Dashboard.this.mConfigTask = null;
		}

	 }

	/**
	 * Pairs a module's dashboard view with its registry info; onModuleStateChange looks items up
	 * by name and registry index.
	 */
	private class ModelItem {
		public View view;
		public Registry.ModuleInfo info;
		public ModelItem(View view, Registry.ModuleInfo info) {
			this.view = view;
			this.info = info;
		}
	}

	/**
	 * Shows a glow animation while a tray icon is pressed and runs its action on release.
	 */
	private class ButtonOnTouchListener implements OnTouchListener {
		Runnable action;
		View flash;

		ButtonOnTouchListener(Runnable action, View flash) {
			this.action = action;
			this.flash = flash;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				flash.setVisibility(View.VISIBLE);
				flash.startAnimation(AnimationUtils.loadAnimation(Dashboard.this, R.anim.apptray_button_flash));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				flash.clearAnimation();
				flash.setVisibility(View.INVISIBLE);
				action.run();
			}

			// Consuming every event, including ACTION_DOWN, makes the view keep receiving the
			// gesture so the later ACTION_UP arrives here.
			return true;
		}
	}

	/**
	 * One forwarded startActivityForResult call: the caller's id and listener, plus the unique
	 * request code actually used.
	 */
	private class ActivityProxy {
		public Intent 				intent;
		public int					inner_id;
		public int					outer_id;
		public ActivityResultListener listener;

		public ActivityProxy(Intent i, int id, ActivityResultListener listener) {
			intent = i;
			inner_id = id;
			this.listener = listener;
			// Post-increment means the first request code handed out is 0.
			outer_id = activityProxyId++;
		}
	}
}
