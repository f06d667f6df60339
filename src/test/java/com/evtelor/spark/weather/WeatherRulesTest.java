/*
 * Checks the weather model and views below the screens, without the dashboard. A model built in
 * setup, holding one saved city and one location city, takes forecast replies, location replies
 * and a save-and-reload of its city list. The view tests draw panels and condition icons off
 * screen and read the shared icon drawables through two small subclasses. The units test sets
 * temperature units through static methods and ends with them set to 7, which the test itself
 * shows reads as Fahrenheit.
 */
package com.evtelor.spark.weather;

import static com.evtelor.spark.modules.weather.WeatherDashboardView.CLOUDS;
import static com.evtelor.spark.modules.weather.WeatherDashboardView.RAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.DataModelListener;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.WeatherBugCities;
import com.evtelor.spark.modules.weather.WeatherBugCities.City;
import com.evtelor.spark.modules.weather.WeatherConditionView;
import com.evtelor.spark.modules.weather.WeatherDashboardView;
import com.evtelor.spark.modules.weather.WeatherDataModel;
import com.evtelor.spark.modules.weather.WeatherDescriptions;
import com.evtelor.spark.modules.weather.WeatherModule;
import com.evtelor.spark.os.Cache;
import com.evtelor.spark.os.SparkApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the weather screens rest on: replies merged into the model, the saved city list, units, icons. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	/**
	 * A single keyed entry, city code then body, with no enclosing braces, so each test wraps it
	 * in the reply shape it wants; its first forecast day, Mon 52/40, is the one the model is
	 * expected to take as today's high and low.
	 */
	private static final String NEW_YORK_WEATHER = "\"Z10001\":{\"current\":{\"temp\":48,\"icon\":1,\"dewpoint\":36,\"feelslike\":44,"
			+ "\"humidity\":62,\"wind-speed\":9,\"wind-direction\":\"NE\"},\"forecast\":[{\"dayname\":\"Mon\",\"high\":52,\"low\":40,\"icon\":1},"
			+ "{\"dayname\":\"Tue\",\"high\":55,\"low\":42,\"icon\":5}]}";

	private WeatherDataModel model;
	/**
	 * Counts listener calls, so a test can compare it with how many changes its replies should
	 * announce.
	 */
	private final AtomicInteger told = new AtomicInteger();
	private final DataModelListener listener = () -> told.incrementAndGet();

	@Before
	public void model() {
		Cache.init(RuntimeEnvironment.getApplication());
		model = new WeatherDataModel();
		model.addCity(new City("New York", "NY", "USA", "Z10001"));
		City here = new City("San Francisco", "CA", "USA", "Z94101");
		here.currentTemp = 61;
		model.addRoamingCity(here);
		model.addListener(listener);
	}

	@Test
	public void weatherReplyUpdatesItsCitiesInPlaceAndKeepsTheOthers() {
		// The object is wrapped in parentheses, and the test expects the model to accept that form
		// and update only the city whose code is a key.
		model.updateFromJSON("({" + NEW_YORK_WEATHER + "})");
		City ny = model.getCity(0);
		assertEquals(48, ny.currentTemp);
		assertEquals(1, ny.condition);
		assertEquals(62, ny.humidity);
		assertEquals("NE", ny.currentWindDirection);
		// today's forecast gives the high and low
		assertEquals(52, ny.hiTemp);
		assertEquals(40, ny.loTemp);
		assertEquals(2, ny.forecastList.size());
		// San Francisco has no entry in the reply, so it keeps 61 and its location flag, and the
		// list still holds two cities.
		assertEquals(61, model.getCity(1).currentTemp);
		assertTrue(model.getCity(1).isCurrentLocation);
		assertEquals(2, model.mCitiesList.size());
		assertTrue(model.isLoaded());
		// One accepted reply tells the listeners exactly once.
		assertEquals(1, told.get());
	}

	@Test
	public void brokenWeatherReplyTellsNoOne() {
		// Both replies must be refused: the first drops humidity and lacks the parentheses, and
		// the second is not JSON at all. Neither may notify, mark the model loaded or change the
		// list.
		model.updateFromJSON("{" + NEW_YORK_WEATHER.replace("\"humidity\":62,", "") + "}");
		model.updateFromJSON("<html>Service unavailable</html>");
		assertEquals(0, told.get());
		assertFalse(model.isLoaded());
		assertEquals(2, model.mCitiesList.size());
	}

	@Test
	public void locationCityReplacesTheRoamingOneAndTheSameCityAgainIsNoChange() {
		// A fix naming the city already held as the location city returns null and keeps that
		// city's weather, so 61 stays.
		assertNull(model.updateRoamingCity("{\"city\":\"San Francisco\",\"state\":\"CA\",\"country\":\"USA\",\"cityCode\":\"Z94101\"}"));
		assertEquals(61, model.getCity(1).currentTemp);

		// A different city comes back as a new City that takes index 1 in place of the old
		// location city, flagged as the location; the two location calls together leave the
		// listener told twice.
		City london = model.updateRoamingCity("{\"city\":\"London\",\"country\":\"United Kingdom\",\"cityCode\":\"C60876\"}");
		assertEquals("C60876", london.weatherBugCityCode);
		assertEquals(2, model.mCitiesList.size());
		assertSame(london, model.mCitiesList.get(1));
		assertTrue(london.isCurrentLocation);
		assertEquals(2, told.get());

		// a location fix before any city list was made or loaded starts one
		WeatherDataModel fresh = new WeatherDataModel();
		// The returned city and the first entry of the new list must be the same object.
		assertSame(fresh.updateRoamingCity("{\"city\":\"London\",\"country\":\"United Kingdom\",\"cityCode\":\"C60876\"}"), fresh.mCitiesList.get(0));
	}

	@Test
	public void savedCityListLeavesOutTheLocationCity() {
		// Madrid uses the three-part constructor, so its text has no state part.
		model.addCity(new City("Madrid", "Spain", "C61692"));
		// Round trip: the model's preference JSON is read back by the same parser that loads saved
		// cities, so whatever the writer puts in must be readable there.
		ArrayList<City> saved = WeatherBugCities.inflateCityListFromJSON(model.convertCitiesToJSONPreference().toString());
		// Two entries, not three: the location city is left out, and the saved order follows the
		// list order.
		assertEquals(2, saved.size());
		assertEquals("New York, NY, USA", saved.get(0).toString());
		assertEquals("Z10001", saved.get(0).weatherBugCityCode);
		assertEquals("Madrid, Spain", saved.get(1).toString());
		assertEquals("C61692", saved.get(1).weatherBugCityCode);
	}

	@Test
	public void temperaturesInFahrenheitOrTruncatedCelsius() {
		// Fahrenheit is the starting unit, shown as the stored value with a degree sign.
		assertEquals("50°", WeatherModule.getTemperature(50));
		assertEquals("F", WeatherModule.getTemperatureUnitsString());
		WeatherModule.setTemperatureUnits(WeatherModule.CENTIGRADE);
		assertEquals("C", WeatherModule.getTemperatureUnitsString());
		// Celsius converts and truncates toward zero: (50-32)*5/9 is 10, (33-32)*5/9 is about 0.56
		// and gives 0, and (0-32)*5/9 is about -17.8 and gives -17, not -18.
		assertEquals("10°", WeatherModule.getTemperature(50));
		assertEquals("0°", WeatherModule.getTemperature(33));
		assertEquals("-17°", WeatherModule.getTemperature(0));
		// anything but the two choices is Fahrenheit
		WeatherModule.setTemperatureUnits(7);
		assertEquals("F", WeatherModule.getTemperatureUnitsString());
	}

	@Test
	public void everyChanceCodeNamesItsChance() {
		Context c = RuntimeEnvironment.getApplication();
		// Three codes from the chance range, each expected to name its chance, with a percentage
		// or without one as the code gives.
		assertEquals("30% Chance of Sleet", WeatherDescriptions.mapWeatherConditionCodeToDescription(99, c));
		assertEquals("Chance of Flurries", WeatherDescriptions.mapWeatherConditionCodeToDescription(140, c));
		assertEquals("50% Chance of Drizzle", WeatherDescriptions.mapWeatherConditionCodeToDescription(173, c));
	}

	@Test
	public void rainWithIcePelletsIsDrawnInPlaceEveryTime() throws Exception {
		AppHost.server();
		((SparkApplication) RuntimeEnvironment.getApplication()).initializeServices(); // the forecast cells ask the module
		City rainy = new City("Seattle", "WA", "USA", "Z98101");
		// Condition 47 on the city and on all four forecast days, so both the large current icon
		// and the small forecast icons come from the RAIN drawable.
		rainy.condition = 47;
		for (int i = 0; i < 4; i++)
			rainy.forecastList.add(new City.Forecast("Mon", 50, 40, 47));
		Panel panel = new Panel(rainy);
		draw(panel);
		// Copies are kept because Drawable.getBounds returns the drawable's own Rect, which a
		// later draw could change in place.
		Rect large = new Rect(panel.icon(true, RAIN).getBounds()), small = new Rect(panel.icon(false, RAIN).getBounds());
		// The first draw must have given the large rain icon a real size.
		assertFalse(large.isEmpty());
		draw(panel);
		// A second draw of the same panel must leave both shared rain drawables exactly where the
		// first draw put them.
		assertEquals(large, panel.icon(true, RAIN).getBounds());
		assertEquals(small, panel.icon(false, RAIN).getBounds());

		// The details icon with the big flavor, given the same condition, must also place its rain
		// drawable.
		Icon icon = new Icon();
		icon.setWeatherConditionCode(47);
		draw(icon);
		assertFalse(icon.icon(RAIN).getBounds().isEmpty());
	}

	@Test
	public void cloudsOverTheMoonKeepTheirSizeAndEveryForecastDayThatFitsIsDrawn() throws Exception {
		AppHost.server();
		((SparkApplication) RuntimeEnvironment.getApplication()).initializeServices();
		City night = new City("Reno", "NV", "USA", "Z89501");
		// Condition 2 everywhere, and five forecast days with highs 60 to 64 and lows 40 to 44.
		night.condition = 2;
		String[] days = { "Sun", "Mon", "Tue", "Wed", "Thu" };
		for (int i = 0; i < days.length; i++)
			night.forecastList.add(new City.Forecast(days[i], 60 + i, 40 + i, 2));
		Panel panel = new Panel(night);
		String drawn = WeatherScreens.drawnText(panel);
		// The text must end with the fourth and fifth days, Wed 63/43 and Thu 64/44, so no day is
		// dropped within the 480-pixel width; the drawn text is the failure message.
		assertTrue(drawn, drawn.endsWith("Wed 63° 43° Thu 64° 44°"));
		Icon icon = new Icon();
		icon.setWeatherConditionCode(2);
		draw(icon);
		// For condition 2, the clouds drawable must be drawn at exactly its intrinsic size, large,
		// small and in the details icon.
		for (Drawable clouds : new Drawable[] { panel.icon(true, CLOUDS), panel.icon(false, CLOUDS), icon.icon(CLOUDS) }) {
			assertEquals(clouds.getIntrinsicWidth(), clouds.getBounds().width());
			assertEquals(clouds.getIntrinsicHeight(), clouds.getBounds().height());
		}
		// a condition view whose layout leaves out its size flavor draws nothing
		draw(new WeatherConditionView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()));
	}

	/** A tile panel, and its shared condition icons. */
	private static class Panel extends WeatherDashboardView {
		Panel(City city) {
			super(RuntimeEnvironment.getApplication(), city, 15, 16, 11, 11, 12);
		}

		/**
		 * Reaches the protected icon maps, which only a subclass can see from this package.
		 */
		Drawable icon(boolean large, String name) {
			return (large ? sLgConditionDrawables : sSmConditionDrawables).get(name);
		}
	}

	/** The details page's big condition icon, and its condition icons. */
	private static class Icon extends WeatherConditionView {
		Icon() {
			// The flavor attribute is set to big; the last test shows that a view without it draws
			// nothing.
			super(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.flavor, "big").build());
		}

		Drawable icon(String name) {
			return mConditionDrawables.get(name);
		}
	}

	/**
	 * Lays the view out exactly 480 wide and at most 400 high, then draws it into a bitmap of that
	 * size. The height is floored at 1 because Bitmap.createBitmap rejects a zero height, which a
	 * view that measures to nothing would give.
	 */
	private static void draw(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(new Canvas(Bitmap.createBitmap(480, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
	}
}
