/*
 * Checks that the Registry builds its module list from the shared preferences file, writes
 * defaults for modules that have no enabled or index key, keeps the values already stored, and
 * then tells its listeners about later changes to the file. Each key is the module's class name
 * under MODULES plus _enabled or _index. The last part checks that a listener removed from another
 * thread during a notification does not stop the other listeners from hearing the same change.
 */
package com.evtelor.spark.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtelor.spark.util.Registry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Registry of modules: the enabled and index preferences it mirrors, and its listeners. */
@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

	private static final String MODULES = "com.evtelor.spark.modules.";

	@Test
	public void modulesMirrorTheirPreferencesAndTellTheirListeners() throws Exception {
		SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("SPARK_PREFERENCES", Context.MODE_PRIVATE);
		// Stored before getInstance, these appear in the list as "Twitter off #7" and "Deals #9".
		file.edit().putBoolean(MODULES + "twitter.TwitterModule_enabled", false).putInt(MODULES + "deals.DealsModule_index", 9).commit();
		Registry registry = Registry.getInstance();
		List<String> modules = new ArrayList<String>();
		for (Registry.ModuleInfo info : registry.getModuleList())
			modules.add(info.getName() + (info.isEnabled() ? "" : " off") + " #" + info.getIndex());
		// The list keeps the registry's order, not index order, so Deals at 9 still sits fourth.
		assertEquals(Arrays.asList("Weather #0", "Shortcuts #1", "Headlines #2", "Deals #9", "Social #5", "Facebook #6", "Twitter off #7"), modules);
		// The defaults are written for the dashboard and the chooser to read; a stored choice stays
		assertTrue(file.getBoolean(MODULES + "weather.WeatherModule_enabled", false));
		assertEquals(6, file.getInt(MODULES + "facebook.FacebookModule_index", -1));
		assertFalse(file.getBoolean(MODULES + "twitter.TwitterModule_enabled", true));

		List<String> heard = new ArrayList<String>();
		Registry.RegistryListener listener = new Registry.RegistryListener() {
			public void onModuleStateChange(String name, boolean enabled) {
				heard.add(name + " " + enabled);
			}

			public void onModuleIndexChange(String name, int oldIndex, int newIndex) {
				heard.add(name + " #" + oldIndex + ">" + newIndex);
			}
		};
		registry.addListener(listener);
		// The listener is added twice, yet only 2 entries are heard below, so a repeated add does
		// not double the calls.
		registry.addListener(listener);
		file.edit().putBoolean(MODULES + "twitter.TwitterModule_enabled", true).putInt(MODULES + "deals.DealsModule_index", 3).commit();
		// A removed key changes nothing
		file.edit().remove(MODULES + "weather.WeatherModule_enabled").commit();
		registry.removeListener(listener);
		// This is not heard after the removal, but the list still mirrors it: entry 4, Social,
		// reads as off.
		file.edit().putBoolean(MODULES + "social.SocialModule_enabled", false).commit();
		assertEquals(2, heard.size());
		assertTrue(heard.containsAll(Arrays.asList("Twitter true", "Deals #9>3")));
		// Weather stays enabled after its key was removed.
		assertTrue(registry.getModuleList().get(0).isEnabled());
		assertFalse(registry.getModuleList().get(4).isEnabled());

		// Listeners that another thread removes while a change is told still each hear it
		heard.clear();
		for (int i = 0; i < 2; i++)
			registry.addListener(new Registry.RegistryListener() {
				public void onModuleStateChange(String name, boolean enabled) {
					heard.add(name + " " + enabled);
					// join waits at most 200 ms, so a removal that has to wait for the
					// notification to finish cannot hang the test.
					Thread other = new Thread(() -> registry.removeListener(this));
					other.start();
					try {
						other.join(200);
					} catch (InterruptedException e) {
					}
				}

				public void onModuleIndexChange(String name, int oldIndex, int newIndex) {
				}
			});
		file.edit().putBoolean(MODULES + "social.SocialModule_enabled", true).commit();
		// Each of the two listeners heard the change exactly once.
		assertEquals(Arrays.asList("Social true", "Social true"), heard);
	}
}
