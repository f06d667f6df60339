/*
 * Checks the headlines module's parsing and caching from the outside. It reads cached images by
 * file name, hands channel and news replies to the module's private listeners through reflection,
 * and reads the results back from the ticker, the news list and the synopsis screen. The steps
 * build on each other: the first channel reply replaces the stub's channels, the news reply
 * targets the world channel by id, and the last channel reply shrinks the list the news filled.
 * reply() runs each listener on its own thread and joins it; the assertions then wait with
 * idleUntil for the views to change.
 */
package com.evtelor.spark.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.modules.headlines.HeadlinesImages;
import com.evtelor.spark.modules.headlines.HeadlinesModule;
import com.evtelor.spark.modules.headlines.NewsChannel;
import com.evtelor.spark.modules.headlines.NewsListActivity;
import com.evtelor.spark.modules.headlines.NewsSynopsisActivity;
import com.evtelor.spark.os.Cache;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules the headline jobs rest on: the image cache's file names, the channel parsing (ordered
 * by index, a change anywhere in the list or its shortening replaces the channels, a channel with
 * no headlines shows the placeholder and an empty synopsis) and the news parsing (the last of a channel's list becomes its top headline, ten
 * are kept, a channel the module does not know is dropped). Replies the stub would never give are
 * handed to the module's own listeners as ContentManager hands them. Image sizes are those of mdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class HeadlinesRulesTest {

	/**
	 * The text a ticker item shows for a channel that has no headlines.
	 */
	private static final String UNAVAILABLE = "Headlines are not available right now.";

	@Test
	public void imageNamesChannelAndNewsParsing() throws Exception {
		Dashboard dashboard = AppHost.dashboard();
		ViewFlipper ticker = Headlines.ticker(dashboard);
		HeadlinesImages images = HeadlinesModule.getInstance().getHeadlinesImages();
		Cache cache = Cache.getInstance(HeadlinesModule.class);

		// images are cached under the url's last path segment, large ones with an L in front
		assertEquals(80, width(cache.load("top3.png")));
		assertEquals(32, width(cache.load("logo_top.png")));
		// Asks for the large image at 160, yet the stored file below is 150 wide, and the small
		// copy keeps its 80.
		images.getHeadlineLargeImage("top", ((NewsChannel) ticker.getChildAt(0).getTag()).getHeadlineImage(0, 0), 160);
		assertTrue(AppHost.idleUntil(() -> cache.load("Ltop3.png") != null, 30000));
		assertEquals(150, width(cache.load("Ltop3.png")));
		assertEquals(80, width(cache.load("top3.png")));
		// an url with no last segment names no file
		assertNull(images.getFileName("http://img.example/red/"));
		assertNull(images.getFileName("top3.png"));

		// channels come in any order and are shown by index; a change in the first place, the last
		// the same, replaces them: the new channels have no headlines yet
		reply("channelsContentListener", "headlines/getchannels", new JSONObject()
				.put("k1", channel("tech", "Technology", 1, "http://img.example/green/logo_tech.png"))
				.put("k2", channel("world", "World", 0, "http://img.example/orange/logo_world.png")));
		assertTrue(AppHost.idleUntil(() -> ticker.getChildCount() == 2
				&& Headlines.item(ticker, 0).getText().toString().equals(UNAVAILABLE)
				&& Headlines.item(ticker, 1).getText().toString().equals(UNAVAILABLE), 30000));
		assertEquals("World\nTechnology\n", headings(ticker));
		// the synopsis of a channel with no headlines opens with none, and its text share sends nothing
		Headlines.icon(ticker).performClick();
		Activity synopsis = Robolectric.buildActivity(NewsSynopsisActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		// Runs the main looper's pending work so the gallery has filled before its children are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewGroup) synopsis.findViewById(R.id.news_synopsis_gallery)).getChildCount());
		// The click happens with nothing selected; the test only requires it not to throw.
		synopsis.findViewById(R.id.SMSActionButton).performClick();

		// news: oldest first, so the last is the top headline; ten kept; an unknown channel dropped
		JSONArray world = new JSONArray();
		// Twelve stories, w1 to w12, each later one with a larger date, so w12 is the last and
		// newest.
		for (int i = 1; i <= 12; i++)
			world.put(new JSONObject().put("id", "w" + i).put("title", "World " + i).put("summary", "World story " + i)
					.put("url", "http://news.example/w" + i).put("date", String.valueOf(1700000000 + i))
					.put("image", new JSONArray().put(new JSONObject().put("url", "http://img.example/blue/w" + i + ".png"))));
		// The unknown channel's item has no title, url or image.
		JSONArray mars = new JSONArray().put(new JSONObject().put("id", "m1").put("summary", "Mars story"));
		reply("headlinesContentListener", "headlines/getnews", new JSONObject().put("mars", mars).put("world", world));
		// The ticker shows the top headline's summary with its thumbnail, and w12, the last in the
		// list, is on top.
		assertTrue(AppHost.idleUntil(() -> Headlines.item(ticker, 0).getText().toString().equals("World story 12")
				&& Headlines.item(ticker, 0).getCompoundDrawables()[0] != null, 30000));
		NewsChannel news = (NewsChannel) ticker.getChildAt(0).getTag();
		assertEquals("w12", news.getHeadline(0).id);
		// Ten are kept, w12 down to w3 at positions 0 to 9; w2 and w1 are gone, so position 10 and
		// the lookup of w2 both give null.
		assertEquals("w3", news.getHeadline(9).id);
		assertNull(news.getHeadline(10));
		assertNull(news.getHeadlineForId("w2"));
		// Technology got no news in this reply, so it keeps the placeholder.
		assertEquals(UNAVAILABLE, Headlines.item(ticker, 1).getText().toString());
		assertEquals("World\nTechnology\n", headings(ticker));

		// a list that shrinks, its first channel the same, drops the channel gone
		reply("channelsContentListener", "headlines/getchannels", new JSONObject()
				.put("k2", channel("world", "World", 0, "http://img.example/orange/logo_world.png")));
		// The World channel kept its place, and only Technology, missing from this reply, is
		// dropped.
		assertTrue(AppHost.idleUntil(() -> ticker.getChildCount() == 1, 30000));
		assertEquals("World\n", headings(ticker));
	}

	private static JSONObject channel(String id, String name, int index, String logo) throws Exception {
		// Every channel built here shares the same border, header and shade colour strings; only
		// id, name, index and logo vary.
		return new JSONObject().put("channel", id).put("name", name).put("index", index).put("topBdr", "0xFF6699CC")
				.put("btmBdr", "0xFF003366").put("hdrClr", "0xFF336699").put("shdClr", "0x80000000").put("logo", logo);
	}

	/** Hands a reply of the back-end to the module's listener, on a worker thread as ContentManager does. */
	private static void reply(String listener, String uri, JSONObject body) throws Exception {
		// Reads a private field by name, so renaming the module's listener breaks this test at
		// runtime, not at compile time.
		Field field = HeadlinesModule.class.getDeclaredField(listener);
		field.setAccessible(true);
		ContentUpdateListener target = (ContentUpdateListener) field.get(HeadlinesModule.getInstance());
		Map<String, Object> content = new HashMap<String, Object>();
		// The body goes under ContentManager's key as UTF-8 bytes.
		content.put(ContentManager.OPAQUE_DATA_ARG, body.toString().getBytes("UTF-8"));
		// Status 200 and empty request arguments. join() waits only for onContentUpdate to return,
		// so callers still wait on the views.
		Thread worker = new Thread(() -> target.onContentUpdate(new ContentUpdateEvent(uri, content, new HashMap<String, Object>(), 200)));
		worker.start();
		worker.join();
	}

	/** The channel headings of the news list a tap on the ticker opens. */
	private static String headings(ViewFlipper ticker) {
		// Tapping the current ticker item starts the news list, whose intent is taken from the
		// shadow of the ticker's activity.
		ticker.getCurrentView().performClick();
		Activity list = Robolectric.buildActivity(NewsListActivity.class,
				shadowOf((Activity) ticker.getContext()).getNextStartedActivity()).setup().get();
		ViewGroup channels = (ViewGroup) list.findViewById(R.id.news_list_format);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < channels.getChildCount(); i++)
			sb.append(((TextView) channels.getChildAt(i).findViewById(R.id.channel_heading_text)).getText()).append('\n');
		return sb.toString();
	}

	private static int width(byte[] png) {
		assertNotNull(png);
		// assertNotNull first, so a missing cache entry fails there rather than in the decoder.
		return BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
	}
}
