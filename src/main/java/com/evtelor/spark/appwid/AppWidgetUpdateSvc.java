/*
 * Refreshes the home-screen widget with randomized content on a repeating five-second loop. Each
 * start builds a fresh RemoteViews of the widget layout and reapplies the provider's click
 * targets. It then fills in the city, temperatures, weather icon, headline, social icon visibility
 * and page indicator, and pushes the views to every instance of SparkAppWidgetProvider. Finally it
 * schedules an alarm that starts the service again, and onDestroy cancels that alarm to end the
 * loop. The page position and direction are static and outlive the service object, while the city
 * index and temperatures belong to each instance and restart with it.
 */
package com.evtelor.spark.appwid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

public class AppWidgetUpdateSvc extends Service {
	private static final String TAG = "spark." + AppWidgetUpdateSvc.class.getSimpleName();
	
	/**
	 * Shown in order, one per update, wrapping back to the first.
	 */
	private static final String[] cities = {"Tucson, AZ", "Casa Grande, AZ", "Gilbert, AZ", "Phoenix, AZ", "Prescott, AZ", "Sedona, AZ", "Flagstaff, AZ"};
	private static final int [] weatherIcons = {R.drawable.weather_sm_clouds, R.drawable.weather_sm_fog, R.drawable.weather_sm_haze, R.drawable.weather_sm_ice, R.drawable.weather_sm_lightning, R.drawable.weather_sm_moon, R.drawable.weather_sm_rain, R.drawable.weather_sm_snow, R.drawable.weather_sm_sun, R.drawable.weather_sm_wind};
	private static final String [] headlineTxt = {"Lorem ipsum dolor sit amet, consectetur adipiscing elit. " +
			"Aenean eget ligula in elit laoreet vulputate non eget ligula. " +
			"Donec vestibulum auctor fermentum. " +
			"Nam volutpat sem vel magna vulputate varius. " +
			"Nam ultrices lectus a felis auctor vitae tristique ante ultrices. " +
			"Maecenas lobortis lectus id odio lobortis gravida. " +
			"Praesent ac diam dui. " +
			"Donec vestibulum cursus consectetur. " +
			"Nunc et mauris sed augue semper condimentum. " +
			"Integer id pretium odio. " +
			"In eu libero mi. " +
			"Pellentesque vestibulum sagittis scelerisque. " +
			"Maecenas quis dolor velit, eget porta leo. " +
			"Morbi consectetur lorem at nisi volutpat in feugiat lectus varius. " +
			"Phasellus nibh nibh, sodales id pellentesque vel, faucibus lacinia magna. " +
			"Nulla vel ligula eget quam pharetra ultricies et luctus nulla. " +
			"Curabitur rutrum tempus ultricies.", "Short headline.", "Medium sized headline should take about 2 or 3 lines."};
	private static final int [] headlineImage = {R.drawable.demo_img_1, R.drawable.demo_img_2, R.drawable.demo_img_3, R.drawable.demo_news_pic};
	private static final int[] progressBar = {R.id.appwidgetPage1Id, R.id.appwidgetPage2Id, R.id.appwidgetPage3Id, R.id.appwidgetPage4Id};
	/**
	 * Static, so the page position carries over when the service object is recreated between
	 * alarms.
	 */
	private static int progressIdx = 0;
	/**
	 * Step direction of the page indicator, +1 or -1, so the position bounces: with four pages it
	 * runs 0,1,2,3,2,1,0,1 and so on.
	 */
	private static int incrDecr = 1;
	private static final int[] pageIcon = {R.drawable.icn_headlines, R.drawable.icn_deals, R.drawable.icn_fb, R.drawable.icn_twittr};
	
	/**
	 * Starting temperature; min and max start equal to it and then record the extremes reached by
	 * this service instance.
	 */
	protected int currTemp = 90;
	protected int minTemp = currTemp;
	protected int maxTemp = currTemp;
	private int citiesIdx = 0;
	
	public AppWidgetUpdateSvc() {
		Log.debug(TAG, "AppWidgetUpdateSvc: constructor");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    Log.debug(TAG, "onStart");
	        	
	    RemoteViews updateViews = buildUpdate(this);

	    ComponentName thisWidget = new ComponentName(this, SparkAppWidgetProvider.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(this);
	    // Updating by ComponentName applies the same views to every placed instance of this
	    // widget.
	    manager.updateAppWidget(thisWidget, updateViews);
	    
	    // Rescheduled after every update, since each alarm fires once; this keeps the loop going.
	    setNextUpdateAlarm();
	    
	}
	
	@Override
	public void onDestroy() {
		Log.debug(TAG, "))))))))))))))))))onDestroy");
		
		// destroy any alarm
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(this, AppWidgetUpdateSvc.class);
		// Same target class and request code 0 as setNextUpdateAlarm, so this PendingIntent
		// matches the scheduled one and cancel removes it.
		PendingIntent pIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
		alarmMgr.cancel(pIntent);
	}
	
	private RemoteViews buildUpdate(Context context) {
		RemoteViews updateViews = null;

		updateViews = new RemoteViews(context.getPackageName(), R.layout.spark_appwidget2);
		// A full update replaces all the host's views, so the tap targets must be set again each
		// time.
		SparkAppWidgetProvider.setClickTargets(context, updateViews);
		
		// touch up the temperatures
		adjustTemps();

		// cycle through the cities
		updateViews.setTextViewText(R.id.appwidgetCityTxtId, cities[citiesIdx]);
		// Advances and wraps: with seven cities, index 6 becomes 7 % 7 = 0.
		citiesIdx = ++citiesIdx % cities.length;

		// temperatures
		final char degUnicode = 0x00B0;
		updateViews.setTextViewText(R.id.appwidgetCurrTempTxtId, String.format("%d%c", currTemp, degUnicode));
		updateViews.setTextViewText(R.id.appwidgetHighTempTxtId, String.format("%d%c", maxTemp, degUnicode));
		updateViews.setTextViewText(R.id.appwidgetLowTempTxtId, String.format("%d%c", minTemp, degUnicode));
		// weather icons
		updateViews.setImageViewResource(R.id.appwidgetWeatherBtnId, getRandomIcon());
		// news headlines
		double rand = Math.random() * (double)this.headlineTxt.length;
		// Math.random is in [0,1), so the truncated product is 0 to length-1; with three
		// headlines, 0.99 * 3 = 2.97 gives index 2.
		updateViews.setTextViewText(R.id.appwidgetHeadlineTxtId, this.headlineTxt[(int)rand]);
		rand = Math.random() * (double)this.headlineImage.length;
		updateViews.setImageViewResource(R.id.appwidgetHeadlineImgId, this.headlineImage[(int)rand]);
		// social
		updateViews.setViewVisibility(R.id.appwidgetFbImageViewId, this.getIconVisible());
		updateViews.setViewVisibility(R.id.appwidgetTwitImageViewId, this.getIconVisible());		
        
		// page control
		updateProgress(updateViews);
        // The direction flips before stepping: at index 3 of 4 it becomes -1 and the next index is
        // 2; at 0 it becomes +1.
        if(this.progressIdx >= this.progressBar.length-1) this.incrDecr = -1;
        else if(this.progressIdx <= 0) this.incrDecr = 1;
        this.progressIdx += this.incrDecr;

        return updateViews;
	}
	
	/**
	 * Moves the current temperature up or down by a random amount under 6, and the int cast
	 * truncates toward zero. From 90 with 4.7 down gives 85.3, which becomes 85, and with 4.7 up
	 * gives 94.7, which becomes 94, so each step changes it by 0 to 5 degrees. The new value is
	 * compared against the high and low before it replaces currTemp.
	 */
	private void adjustTemps() {
		// randomly increase or decrease the current temperature
		double rand = Math.random()*6.0;
		int incDec = 1;
		if(Math.random() >= 0.5) incDec = 1;
		else incDec = -1;
		int newTemp = (int)(currTemp + (incDec * rand));
		
		// adjust the high?
		maxTemp = (newTemp > maxTemp) ? newTemp : maxTemp;
		
		// adjust the low?
		minTemp = (newTemp < minTemp) ? newTemp : minTemp;
		
		currTemp = newTemp;
	}
	
	private int getRandomIcon() {
		double idx = Math.random() * (double)weatherIcons.length;
		return weatherIcons[(int)idx];
	}
	
	private int getIconVisible() {
		// Called once per icon, so each icon shows or hides independently.
		return (Math.random() > 0.5) ? View.VISIBLE : View.INVISIBLE;
	}
	
	/**
	 * Hides every page dot, then shows the current one. It ghosts the previous arrow on the first
	 * page and the next arrow on the last page, and sets the page icon for the current index.
	 */
	private int updateProgress(RemoteViews updateViews) {
		// update our progress bar
		// first clear out the current idx
		for(int i=0; i<this.progressBar.length; i++) {
			updateViews.setViewVisibility(this.progressBar[i], View.INVISIBLE);
		}
		// now turn on the current idx
		updateViews.setViewVisibility(this.progressBar[this.progressIdx], View.VISIBLE);
		
		if(this.progressIdx == 0) updateViews.setImageViewResource(R.id.appwidgetPrevBtnId, R.drawable.arrow_lft_ghost);
		else updateViews.setImageViewResource(R.id.appwidgetPrevBtnId, R.drawable.arrow_lft);
		
		if(this.progressBar.length-1 <= this.progressIdx) updateViews.setImageViewResource(R.id.appwidgetNextBtnId, R.drawable.arrow_rt_ghost);
		else updateViews.setImageViewResource(R.id.appwidgetNextBtnId, R.drawable.arrow_rt);
		
		updateViews.setImageViewResource(R.id.appwidgetNewsIconImageViewId, this.pageIcon[this.progressIdx]);
		
		return ((this.progressIdx + 1) % this.progressBar.length);
	}
	
	public void setNextUpdateAlarm() {
		// Milliseconds between widget refreshes.
		final long ALARM_DELAY = 5000L;
		
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(this, AppWidgetUpdateSvc.class);
		PendingIntent pIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
		long time = java.lang.System.currentTimeMillis() + ALARM_DELAY;
		
		// RTC is wall-clock time and does not wake the device. Setting an alarm for a matching
		// PendingIntent replaces any one already pending.
		alarmMgr.set(AlarmManager.RTC, time, pIntent);
		
	}
	
}
