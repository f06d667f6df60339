package com.evtelor.spark.appwid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evtelor.spark.R;
import com.evtelor.spark.modules.headlines.NewsListActivity;
import com.evtelor.spark.modules.social.SocialPostActivity;
import com.evtelor.spark.modules.weather.WeatherDetailsActivity;
import com.evtelor.spark.util.Log;

/**
 * Sets the click targets on each widget instance. The displayed content comes from
 * AppWidgetUpdateSvc.
 */
public class SparkAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "spark." + SparkAppWidgetProvider.class.getSimpleName();
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.debug(TAG, "onDeleted");
		// Once no widget is left, stopping the service runs its onDestroy, which cancels the
		// pending refresh alarm and ends the update loop.
		Intent svcIntent = new Intent(context, AppWidgetUpdateSvc.class);
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SparkAppWidgetProvider.class)).length == 0)
			context.stopService(svcIntent);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.debug(TAG, "onDisabled");
		Intent svcIntent = new Intent(context, AppWidgetUpdateSvc.class);
		context.stopService(svcIntent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.debug(TAG, "onEnabled");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		Log.debug(TAG, "onUpdate");

		// Each widget id gets its own RemoteViews carrying the same click handlers.
		final int N = appWidgetIds.length;
		for(int i=0; i<N; i++) {
			RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(), R.layout.spark_appwidget2);
			setClickTargets(context, appWidgetViews);
			appWidgetManager.updateAppWidget(appWidgetIds[i], appWidgetViews);
		}
		
		// start the service to update the widget
		Intent svcIntent = new Intent(context, AppWidgetUpdateSvc.class);
		// Started once per onUpdate, after all ids are set. If the service is already running,
		// this only delivers another onStart, which refreshes and re-arms.
		context.startService(svcIntent);

	}

	/**
	 * The tap targets, set on every full update of the widget (here and in AppWidgetUpdateSvc), since
	 * a full update replaces the views the host keeps.
	 */
	static void setClickTargets(Context context, RemoteViews appWidgetViews) {
		// spark logo
		Intent sparkIntent = context.getPackageManager().getLaunchIntentForPackage("com.evtelor.spark");
		// Request code 0 is shared by all of these, but each target is a different activity,
		// so the intents differ and their PendingIntents stay separate.
		PendingIntent pendingSparkIntent = android.app.PendingIntent.getActivity(context, 0 /* no requestCode */, sparkIntent, 0 /* no flags */);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetSparkAppBtnId, pendingSparkIntent);
		
		// city and weather
		Intent currentWeatherIntent = new Intent(context, WeatherDetailsActivity.class);
		// One PendingIntent is shared by all five weather views, so any of them opens the
		// weather details.
		PendingIntent pendingCurrentWeatherIntent = android.app.PendingIntent.getActivity(context, 0 /* no requestCode */, currentWeatherIntent, 0 /* no flags */);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetCityTxtId, pendingCurrentWeatherIntent);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetCurrTempTxtId, pendingCurrentWeatherIntent);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetHighTempTxtId, pendingCurrentWeatherIntent);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetLowTempTxtId, pendingCurrentWeatherIntent);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetWeatherBtnId, pendingCurrentWeatherIntent);

		// news
		Intent newsIntent = new Intent(context, NewsListActivity.class);
		PendingIntent pendingNewsIntent = android.app.PendingIntent.getActivity(context, 0 /* no requestCode */, newsIntent, 0 /* no flags */);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetHeadlineTxtId, pendingNewsIntent);

		// social
		Intent socialIntent = new Intent(context, SocialPostActivity.class);
		PendingIntent pendingSocialIntent = android.app.PendingIntent.getActivity(context, 0 /* no requestCode */, socialIntent, 0 /* no flags */);
		appWidgetViews.setOnClickPendingIntent(R.id.appwidgetSocialTxtId, pendingSocialIntent);
	}

}
