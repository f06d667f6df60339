/*
 * Checks two things: creating the PreferencesManager fills the shared file's missing defaults and
 * keeps the values already stored, and a listener registered for one key hears both direct writes
 * to the file and the manager's own writes until it is removed.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtelor.spark.util.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The preferences file every part shares: its first-run defaults and its per-key listeners. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static final String LIMIT = "SettingsRoamingFacebookLimitKey";

	@Test
	public void defaultsFillOnlyMissingKeysAndListenersHearEveryWriter() throws Exception {
		SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE);
		// This is written before getInstance, so the default-filling step finds it: 120 survives
		// while the other limits get 30.
		file.edit().putString("SettingsRoamingTwitterLimitKey", "120").commit();
		PreferencesManager prefs = PreferencesManager.getInstance();
		assertTrue(file.getBoolean("SettingsRoamingLimitKey", false));
		assertEquals("30", file.getString(LIMIT, null));
		assertEquals("30", file.getString("SettingsRoamingHeadlinesLimitKey", null));
		assertEquals("120", file.getString("SettingsRoamingTwitterLimitKey", null));

		// A key's listeners hear the settings screen's writes to the file and the manager's own
		List<String> heard = new ArrayList<String>();
		PreferencesManager.PreferenceChangeListener listener = (key, value) -> heard.add(key + "=" + value);
		prefs.addListener(LIMIT, listener);
		// Both keys change in one commit, but only LIMIT has a listener, so exactly one entry,
		// LIMIT=60, is heard.
		file.edit().putString(LIMIT, "60").putString("SettingsRoamingHeadlinesLimitKey", "60").commit();
		// Setting null is heard as LIMIT=null and reads back as null.
		prefs.setPreference(LIMIT, (String) null);
		assertEquals(null, prefs.getPreference(LIMIT));
		prefs.removeListener(LIMIT, listener);
		// After removal this write is not heard, yet it still reaches the file as 15.
		prefs.setPreference(LIMIT, "15");
		assertEquals(Arrays.asList(LIMIT + "=60", LIMIT + "=null"), heard);
		assertEquals("15", file.getString(LIMIT, null));
	}
}
