/*
 * Checks that the sports module's PREFERRED filter keeps only the channel records flagged as
 * preferred. The test sets the module's channel list directly, then compares the filtered model's
 * records with the expected list, so both order and contents count.
 */
package com.evtelor.spark.sports;

import static org.junit.Assert.assertEquals;

import com.evtelor.spark.modules.sports.ChannelRecord;
import com.evtelor.spark.modules.sports.SportsModule;
import com.evtelor.spark.modules.sports.model.ChannelFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

/** The sports module's channel lists (the module has no tile yet). */
@RunWith(RobolectricTestRunner.class)
public class SportsRulesTest {

	@Test
	public void preferredChannelsAreTheChannelsMarkedPreferred() {
		SportsModule sports = SportsModule.getInstance();
		// mlb differs from bar in its icon names and in the middle of the three booleans; only mlb
		// is expected to pass the filter.
		ChannelRecord mlb = new ChannelRecord("mlb", "MLB", "icn_spark", "icn_dd_bsebll", null, null, false, true, false, null);
		ChannelRecord bar = new ChannelRecord("bar", "bar", null, null, null, null, false, false, false, null);
		sports.setChannelList(new Vector<ChannelRecord>(Arrays.asList(mlb, bar)));
		ChannelFilter preferred = new ChannelFilter(ChannelFilter.ChannelFilterType.PREFERRED);
		// The equality check covers both contents and order of the filtered records.
		assertEquals(Arrays.asList(mlb), sports.getFilteredModel(preferred).getRecords());
	}
}
