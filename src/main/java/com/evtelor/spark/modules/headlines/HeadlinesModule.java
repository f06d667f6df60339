/*
 * Shows news headlines on the dashboard and keeps them current. update() asks the content manager
 * for the channel list for a country code, and ChannelsContentListener passes that reply to
 * setChannels. setChannels parses and sorts the channels, rebuilds newsChannels if the list
 * changed, and then requests news for those channels. HeadlinesContentListener passes news to
 * setHeadlines, which fills each channel and posts updateHeadlineView to the UI thread. Images
 * arrive through ImageContentListener, which sets drawables, saves the bytes to the cache and
 * forwards the event to registered listeners. The module serializes itself to the cache, and
 * readObject rebuilds the transient helpers the constructor creates.
 */
package com.evtelor.spark.modules.headlines;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.os.Cache;
import com.evtelor.spark.os.SparkApplication;
import com.evtelor.spark.os.Telephony;
import com.evtelor.spark.ui.SparkViewFlipper;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only the non-transient fields are written by persistModel: countryCode, lastNewsUpdate,
 * channelListDirty, firstChannelId, newsChannels, densityDpi and headlinesUnavailable.
 */
public class HeadlinesModule extends com.evtelor.spark.Module implements Serializable,
        PreferencesManager.PreferenceChangeListener {

    /**
     * Fixed so that cached copies stay readable; if it changes, deserialization fails and
     * getPersistentHeadlinesModule logs the error and returns null.
     */
    static final long serialVersionUID = -1L;
    private static final String TAG = "Headlines";
    /**
     * Shared cache key, so persistModel writes exactly what getPersistentHeadlinesModule reads.
     */
    private static final String PERSISTENT_NAME = "HeadlinesModule.obj";
    // cycle though the headline images every N milliseconds (10 seconds)
    private static final int HEADLINE_CYCLE_TIME = 10 * 1000;


    /**
     * Assigned only inside the synchronized getInstance; getPersistentHeadlinesModule builds a
     * separate object and does not set this field.
     */
    private static volatile HeadlinesModule instance;
    /**
     * Sent as the "mcc" argument when Telephony gave no country code at construction.
     */
    private static final String fallbackCountryCode = "310";

    /**
     * These three URIs are also compared against each event's uri by the listeners, so an event
     * for one request type is never handled by another listener.
     */
    public static final String URI_GET_CHANNELS = "headlines/getchannels";
    public static final String URI_GET_NEWS = "headlines/getnews";
    public static final String URI_GET_IMAGE = "imagecache/getimage";


    /**
     * Transient and rebuilt in readObject; it is a synchronized set because
     * notifyContentUpdateListeners iterates it while holding its lock.
     */
    private transient Set<ContentUpdateListener> contentListenersSet = Collections.synchronizedSet(new HashSet<ContentUpdateListener>());
    private transient ContentManager contentManager;
    private transient Cache cache;
    private transient HeadlinesImages headlinesImages;
    private transient ChannelComparator channelComparator;
    /**
     * These listener instances are handed to contentManager and each only accepts events for its
     * own URI.
     */
    transient ChannelsContentListener channelsContentListener;
    transient HeadlinesContentListener headlinesContentListener;
    transient ImageContentListener imageContentListener;

    /**
     * Read once when the module is created; a deserialized module keeps the stored value.
     */
    private String countryCode;
    /**
     * Time in milliseconds of the last accepted news reply, sent as "timestamp" with each news
     * request; it stays 0 until a news reply arrives.
     */
    private long lastNewsUpdate = 0;
    /**
     * Stays true until updateChannelViews rebuilds the flipper; setChannels ORs the old value in,
     * so a pending rebuild is kept even when the next list matches.
     */
    private boolean channelListDirty = true;
    /**
     * Id of the lowest-index channel, whose logo the dashboard shows; "" while there are no
     * channels.
     */
    private String firstChannelId = "";
    /**
     * Always assigned a LinkedHashMap, so iteration follows the sorted channel order, which sets
     * the flipper order and drives the key-by-key comparison in setChannels.
     */
    HashMap<String, NewsChannel> newsChannels;
    /**
     * Selects image sizes in headlinesImages; setChannels reads it again if it is 0.
     */
    private int densityDpi;
    private String headlinesUnavailable;

    /**
     * headlinesImages is given this module, so it is created after contentManager and cache; the
     * last step subscribes to the roaming headlines limit preference.
     */
    private HeadlinesModule() {
        contentManager = ContentManager.getInstance();
        cache = Cache.getInstance(HeadlinesModule.class);
        headlinesImages = new HeadlinesImages(this);
        channelComparator = new ChannelComparator();
        channelsContentListener = new ChannelsContentListener();
        headlinesContentListener = new HeadlinesContentListener();
        imageContentListener = new ImageContentListener();
        countryCode = Telephony.getCountryCode();
        newsChannels = new LinkedHashMap<String, NewsChannel>();
        densityDpi = SparkApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
        headlinesUnavailable = SparkApplication.getInstance().getString(R.string.L_headlines_unavailable);

        String prefKey = PreferencesManager.getInstance().getKey(R.string.SettingsRoamingHeadlinesLimitKey);
        PreferencesManager.getInstance().addListener(prefKey, this);
    }

    /**
     * Lazily creates the one module under the class lock, so concurrent first calls cannot build
     * two.
     */
    public static synchronized HeadlinesModule getInstance() {
        if(instance == null)
            instance = new HeadlinesModule();
        return instance;
    }

    public HeadlinesImages getHeadlinesImages() {
        return headlinesImages;
    }

    @Override
    protected View generateDashboardView(LayoutInflater inflater) {
        return new HeadlinesModuleView(inflater.getContext(), this);
    }

    /**
     * Inner class, so it reads the enclosing module's newsChannels and firstChannelId directly.
     */
    class HeadlinesModuleView extends com.evtelor.spark.ModuleView {
        protected ViewFlipper mViewFlipper;
        private View mModuleView;
        public HeadlinesModuleView(Context context, com.evtelor.spark.Module module) {
            super(context, module);
           
            mModuleIcon.setImageResource(R.drawable.headlines_button);

            // Display headline data in a flipping ViewFlipper
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mModuleView = inflater.inflate(R.layout.headlines_format, null);
            Log.debug(TAG, "HeadlinesModuleView channels count=" + newsChannels.size());

            // Sets the logo of firstChannelId, or a null drawable when no channels exist yet.
            updateChannelLogo(mModuleView);

            mViewFlipper = (ViewFlipper)mModuleView.findViewById(R.id.news_heading_items);
            // Each channel's item stays up for HEADLINE_CYCLE_TIME, 10000 ms, before the next
            // slides in.
            mViewFlipper.setFlipInterval(HEADLINE_CYCLE_TIME);
            mViewFlipper.setInAnimation(context, R.anim.push_right_in);
            mViewFlipper.setOutAnimation(context, R.anim.push_right_out);

            // Fills the flipper, starts it and clears channelListDirty; it casts the
            // R.id.news_heading_items view to SparkViewFlipper.
            updateChannelViews(mModuleView);

            DisplayMetrics dm = Dashboard.getInstance().getDisplayMetrics();
            // Padding follows the font scale, so with scaledDensity 1.5 the left padding is 36 px
            // and the top 24 px.
            int lPad = (int) (24f * dm.scaledDensity);
            int tPad = (int) (16f * dm.scaledDensity);
            mModuleView.setPadding(lPad, tPad, 0, 0);

            // Index 0 puts the headline content ahead of any other children of mContentLayout.
            mContentLayout.addView(mModuleView, 0);
        }

        @Override
        protected void refresh() {
            // no-op
        }

        @Override
        public void onIconClick() {
            try {
                // Each channel item carries its NewsChannel as a tag; the single placeholder shown
                // with no channels has no tag, so a click there does nothing.
                View currentChannelView = mViewFlipper.getCurrentView();
                if(currentChannelView != null) {
                    NewsChannel newsChannel = (NewsChannel)currentChannelView.getTag();
                    if(newsChannel != null) {
                        Intent newsSynopsisIntent = new Intent(Dashboard.getInstance(), NewsSynopsisActivity.class);
                        newsSynopsisIntent.putExtra("newsChannel", newsChannel);
                        Dashboard.getInstance().proxyActivity(newsSynopsisIntent);
                    }
                }
            } catch(Throwable t) {
                Log.error(TAG, "Headlines.onIconClick", t);
            }
        }

        @Override
        public void onModuleClick() {
            Log.debug(TAG, "HEADLINES MODULE CLICKED");
        }

        @Override
        public void onShow() {
            // Flipping runs only while the view is shown and is stopped again in onHide.
            super.onShow();
            try {
                if(mViewFlipper != null)
                    mViewFlipper.startFlipping();
            } catch(Throwable t) {
                Log.error(TAG, "HeadlinesModuleView", t);
            }
        }
        
        @Override
        public void onHide() {
            super.onHide();
            try {
                if(mViewFlipper != null)
                    mViewFlipper.stopFlipping();
            } catch(Throwable t) {
                Log.error(TAG, "HeadlinesModuleView", t);
            }
        }
    }

    /**
     * Click handler for headline lists: the item's tag must be a Headline, and one intent is
     * reused, so each click overwrites its "headlineId" extra.
     */
    public static class HeadlineOnClickListener implements
            View.OnClickListener, AdapterView.OnItemClickListener {
        Context activityContext;
        Intent newsSynopsisIntent;
        NewsChannel newsChannel;

        /**
         * Builds an intent with no "newsChannel" extra; the two-argument constructor adds it.
         */
        public HeadlineOnClickListener(Context activityContext) {
            this.activityContext = activityContext;
            newsSynopsisIntent = new Intent(activityContext, NewsSynopsisActivity.class);
        }

        public HeadlineOnClickListener(Context activityContext, NewsChannel newsChannel) {
            this(activityContext);
            this.newsChannel = newsChannel;
            newsSynopsisIntent.putExtra("newsChannel", newsChannel);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            try {
                // Items whose tag is not a Headline with a non-empty id are ignored, so no
                // activity starts and no analytics event is recorded.
                Headline headline = (Headline)view.getTag();
                if(headline != null && headline.id != null && headline.id.length() > 0) {
                    newsSynopsisIntent.putExtra("headlineId", headline.id);
                    activityContext.startActivity(newsSynopsisIntent);
                    AnalyticManager am = AnalyticManager.getInstance();
                    am.record("headlines", "storyclicked", "1", true);
                }
            }
            catch(Throwable t) {
                Log.error(TAG, t);
            }
        }
    }

    /**
     * Shows the first headline's summary, or headlinesUnavailable when there is none; the
     * thumbnail may still be null here and is filled in later by updateHeadlineView once
     * ImageContentListener receives it.
     */
    private View generateDashboardChannelView(LayoutInflater inflater, NewsChannel newsChannel) {
        Headline headline = newsChannel.getHeadline(0);
        String channelId = newsChannel.channel.id;
        String text;
        if(headline == null) {
            text = headlinesUnavailable;
        } else {
            text = headline.summary;
        }
        Headline.Image hlImage = newsChannel.getHeadlineImage(0,0);
        View itemView = generateDashboardChannelView(inflater, channelId,
                hlImage == null ? null : hlImage.drawableThumb, text);
        // The tag lets onIconClick open this channel and updateHeadlineView find this item.
        itemView.setTag(newsChannel);
        return itemView;
    }

    /**
     * Builds one flipper item; a click opens the news list with every channel.
     */
    private View generateDashboardChannelView(LayoutInflater inflater, String channelId, Drawable drawable, String text) {
        final Context context = inflater.getContext();
        final TextView itemView = (TextView)inflater.inflate(R.layout.headlines_newsitem, null);

        itemView.setText(text);
        itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

    	// The intent is created once per item, but its channel list is filled at click time.
    	final Intent newsListIntent = new Intent(context, NewsListActivity.class);
    	itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Copies newsChannels in map order when clicked, so the news list gets the
					// channels current at that moment rather than at build time.
					ArrayList<NewsChannel> l = new ArrayList<NewsChannel>(newsChannels.size());
		            for(Map.Entry<String, NewsChannel> e : newsChannels.entrySet()) {
                        l.add(e.getValue());
                    }
                    newsListIntent.putExtra("newsChannels", l);
                    context.startActivity(newsListIntent);
                    AnalyticManager am = AnalyticManager.getInstance();
                    am.record("headlines", "launched", "1", true);
				}
                catch(Throwable t) {
                    Log.error(TAG, "Error launching news", t);
                }
			}
    	});
        return  itemView;
    }

    /**
     * The logo size is always set; a logo is requested only when channels exist, and
     * ImageContentListener calls this again once that logo's bytes arrive.
     */
    private void updateChannelLogo(View dashboardView) {
        ImageView channelLogoView = (ImageView)dashboardView.findViewById(R.id.channel_logo);
        int channelLogoSize;
        Drawable channelLogoDrawable = null;

        channelLogoSize = headlinesImages.getImageSize(densityDpi, HeadlinesImages.CHANNEL_LOGO_IMAGE_TYPE);
        if(newsChannels.size() > 0) {
            // setChannels sets newsChannels and firstChannelId together, so a non-empty map holds
            // this key.
            NewsChannel newsChannel = newsChannels.get(firstChannelId);
            Channel channel = newsChannel.channel;
            channelLogoDrawable = headlinesImages.getChannelLogo(channel, channel.logo, HeadlinesImages.CHANNEL_LOGO_IMAGE_TYPE, densityDpi);
        }

        // Setting the minimum size reserves the logo slot while the drawable is still null.
        channelLogoView.setMinimumWidth(channelLogoSize);
        channelLogoView.setMinimumHeight(channelLogoSize);
        channelLogoView.setImageDrawable(channelLogoDrawable);
    }

    /**
     * Must run on the UI thread: it is called from the view constructor or through uiHandler.post.
     */
    private void updateChannelViews(View dashboardView) {
        LayoutInflater inflater = (LayoutInflater)dashboardView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SparkViewFlipper viewFlipper = (SparkViewFlipper)dashboardView.findViewById(R.id.news_heading_items);
        // Flipping is stopped while children are replaced and restarted afterwards.
        viewFlipper.stopFlipping();

        viewFlipper.removeAllViews();
        // With no channels a single untagged placeholder shows headlinesUnavailable.
        if(newsChannels.size() == 0) {
            viewFlipper.addView(generateDashboardChannelView(inflater, null, null, headlinesUnavailable));
        } else {
            for(NewsChannel n : newsChannels.values()) {
                viewFlipper.addView(generateDashboardChannelView(inflater, n));
            }
        }

        viewFlipper.startFlipping();
        channelListDirty = false;
    }


    /**
     * Refreshes the one flipper item whose tag is this exact NewsChannel object; if the channel
     * list is dirty it rebuilds all items first.
     */
    private void updateHeadlineView(final NewsChannel newsChannel) {
        // Returns early when no dashboard view exists, so model updates made before the view is
        // built need no UI work.
        final View dashboardView = dashboardViewRef.get();
        if(dashboardView == null)
            return;

        if(channelListDirty)
            updateChannelViews(dashboardView);

        /* View the news headline flipper in updated view */
        SparkViewFlipper viewFlipper = (SparkViewFlipper)dashboardView.findViewById(R.id.news_heading_items);
        viewFlipper.stopFlipping();
        int i, n;
        // Matches by object identity; a NewsChannel from a map that setChannels has since replaced
        // matches no item, the loop ends with i == n, and the miss is logged.
        for(i = 0, n = viewFlipper.getChildCount(); i < n ; i++) {
            TextView itemView = (TextView)viewFlipper.getChildAt(i);
            if(newsChannel != (NewsChannel)itemView.getTag())
                continue;
            Headline headline = newsChannel.getHeadline(0);
            String text;
            // Unlike the initial build, a channel with no headline is shown with empty text here.
            if(headline == null) {
                text = "";
            } else {
                text = headline.summary;
            }
            Headline.Image hlImage = newsChannel.getHeadlineImage(0,0);
            Drawable drawable = hlImage == null ? null : hlImage.drawableThumb;
            itemView.setText(text);
            itemView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            Log.debug(TAG, "Updated dashboard View for channel="+newsChannel);
            break;
        }
        if(i == n)
            Log.debug(TAG, "No dashboard View found for channel="+newsChannel);
        viewFlipper.startFlipping();
        ((ModuleView)dashboardView).onModelUpdate();
        ((ModuleView)dashboardView).refreshLastUpdated();
    }

    @Override
    public void update() {
        super.update();

        String countryCode;
        if(this.countryCode != null) {
            countryCode = this.countryCode;
        } else {
            countryCode = fallbackCountryCode;
        }
        Log.debug(TAG, "Starting HeadlinesModule refresh countryCode=" + countryCode);
        Map <String, Object> channelsArguments = new HashMap<String, Object>();
        channelsArguments.put("mcc", countryCode);
        contentManager.getContent(channelsContentListener, URI_GET_CHANNELS, channelsArguments);
    }

    @Override
    public int getUpdateFrequency(int mode) {
        Context context = SparkApplication.getInstance();
        String freq = PreferencesManager.getInstance().getPreference(R.string.SettingsRoamingHeadlinesLimitKey, context.getString(R.string.SettingsRoamingHeadlinesLimitKey_default));
        return Integer.parseInt(freq);
    }

    /**
     * Sorts channels by ascending index: indexes 3 and 1 give 3 - 1 = 2, so the channel with index
     * 1 sorts first.
     */
    private class ChannelComparator implements Comparator<Channel> {
        @Override
        public int compare(Channel c1, Channel c2) {
            return c1.index - c2.index;
        }
    }

    /* public classes for JSON deserialization */

    public static class Channel implements Serializable {
        static final long serialVersionUID = -1L;
        public String id;
        public String name;
        public int index;
        public String topBorder;
        public String btmBorder;
        public String hdrColor;
        public String shdColor;
        
        /**
         * Both logos are always non-null, so setChannels can set imageUrl without checks.
         */
        public LogoImage logoLg = new LogoImage();
        public LogoImage logo = new LogoImage();
        /**
         * Inner class, so each LogoImage is tied to its Channel; drawable is transient and must be
         * loaded again after deserialization.
         */
        public class LogoImage implements Serializable {
            static final long serialVersionUID = -1L;
            public String imageUrl;
            public transient Drawable drawable;
        }
        
        @Override
        public String toString() {
            return "Channel["+id+","+name+","+index+"]";
        }
    }
    
    /**
     * Filled from the news JSON in setHeadlines; images has one slot per JSON "image" entry.
     */
    public static class Headline implements Serializable {
        static final long serialVersionUID = -1L;
        public String id;
        public String title;
        public String fullstory;
        public String summary;
        public String caption;
        public String url;
        public String urlOpt;
        public String date;
        public Image[] images;
        /**
         * Inner class, so it is created with hl.new Image(); both drawables are transient and are
         * set by ImageContentListener.
         */
        public class Image implements Serializable {
            static final long serialVersionUID = -1L;
            public String imageUrl;
            public String caption;
            public transient Drawable drawableThumb;
            public transient Drawable drawableLarge;
        }
        
        @Override
        public String toString() {
            return "Headline["+id+","+title+"]";
        }
    }
    
    /**
     * Accepts a reply wrapped in parentheses by dropping the first and last characters, so
     * "({...})" becomes "{...}"; the result must be an object whose values are channel objects.
     */
    private void setChannels(byte[] byteArray) {
        String jsonString = new String(byteArray);
        if(jsonString.charAt(0) == '(') {
            jsonString = jsonString.substring(1, jsonString.length()-1);
        }
        JSONTokener jsonTokener = new JSONTokener(jsonString);
        JSONObject obj;
        try {
            obj = new JSONObject(jsonTokener);
        } catch(JSONException jsonex) {
            Log.error(TAG, jsonex);
            return;
        }
        // A stored densityDpi of 0 is replaced by the device value before logos are requested.
        if(densityDpi == 0)
            densityDpi = SparkApplication.getInstance().getResources().getDisplayMetrics().densityDpi;

        List<Channel> channels = new ArrayList<Channel>();
        Iterator<?> keys = obj.keys();
        while(keys.hasNext()) {
            // The object's keys are used only to look up each entry; the channel id comes from the
            // "channel" field.
            String id = (String)keys.next();
            if(id == null)
                continue;
            JSONObject jsonObj = obj.optJSONObject(id);
            if(jsonObj == null)
                continue;
            Channel ch = new Channel();
            ch.id = jsonObj.optString("channel", "");
            ch.name = jsonObj.optString("name", "");
            ch.index = jsonObj.optInt("index", 0);
            Log.debug(TAG, "setChannels " + ch);

            ch.topBorder = jsonObj.optString("topBdr", "0");
            ch.btmBorder = jsonObj.optString("btmBdr", "0");
            ch.hdrColor = jsonObj.optString("hdrClr", "0");
            ch.shdColor = jsonObj.optString("shdClr", "0");
            
            ch.logoLg.imageUrl = jsonObj.optString("logoLg");
            ch.logo.imageUrl = jsonObj.optString("logo");

            // Logo loading starts for every parsed channel, before the list is compared with the
            // old one.
            headlinesImages.loadChannelLogos(ch, densityDpi);

            channels.add(ch);
        }

        Collections.sort(channels, channelComparator);

        // Walks the old keys in step with the sorted new ids: old [a, b] against new [a, c]
        // differs at the second id, and old [a, b, c] against new [a, b] leaves c over. Meanwhile
        // sb collects "a,c" for the news request.
        Iterator<Map.Entry<String, NewsChannel>> it = newsChannels.entrySet().iterator();
        boolean different = channelListDirty;
        String separator = "";
        StringBuilder sb = new StringBuilder();
        for(Channel ch : channels) {
            String oldId = null;
            if(it.hasNext())
                oldId = it.next().getKey();
            different |= !ch.id.equals(oldId);
            sb.append(separator).append(ch.id);
            separator = ",";
        }
        // Old keys left over mean the list shrank or emptied, which is a change too.
        different |= it.hasNext();
        channelListDirty = different;

        if(different) { // channel list changed
            // Each NewsChannel is new, so headlines held by the previous map are dropped until the
            // news reply refills them.
            HashMap<String, NewsChannel> tempChannels = new LinkedHashMap<String,NewsChannel>();
            for(Channel ch : channels) {
                tempChannels.put(ch.id, new NewsChannel(ch));
            }
            newsChannels = tempChannels;

            firstChannelId = channels.size() > 0 ? channels.get(0).id : "";

            final View dashboardView = dashboardViewRef.get();
            if(dashboardView != null) {
                // Flipper changes are posted to the UI thread; this thread only swaps the map.
                uiHandler.post(new Runnable() {
                    public void run() {
                        updateChannelViews(dashboardView);
                    }
                });
            }
            // update the channel list in cache
            persistModel();
        }

        // The news request is sent whether or not the list changed, with the comma-joined ids and
        // the last news time, which is 0 before the first news reply.
        Map <String, Object> arguments = new HashMap<String, Object>();
        arguments.put("n", "10");
        arguments.put("channels", sb);
        arguments.put("timestamp", lastNewsUpdate);
        contentManager.getContent(headlinesContentListener, URI_GET_NEWS, arguments);
    }
    
    /**
     * Returns null when nothing is cached or when reading or casting fails; failures are logged,
     * not thrown.
     */
    static HeadlinesModule getPersistentHeadlinesModule() {
        HeadlinesModule headlinesModule = null;
        try {
            byte[] bytes = Cache.getInstance(HeadlinesModule.class).load(PERSISTENT_NAME);
            if(bytes != null) {
                Log.debug(TAG, "de-serializing HeadlinesModule");
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bis);
                headlinesModule = (HeadlinesModule)ois.readObject();
            }
        } catch (Exception ex) {
            Log.error(TAG, "Error de-serializing HeadlinesModule", ex);
        }
        return headlinesModule;
    }

    /**
     * Restores the transient helpers in the same order as the constructor; unlike the constructor
     * it adds no preference listener, and countryCode and headlinesUnavailable come from the
     * stream.
     */
    private void readObject(java.io.ObjectInputStream in)
    throws IOException, ClassNotFoundException  {

        in.defaultReadObject();
        
        contentListenersSet = Collections.synchronizedSet(new HashSet<ContentUpdateListener>());
        contentManager = ContentManager.getInstance();
        cache = Cache.getInstance(HeadlinesModule.class);
        headlinesImages = new HeadlinesImages(this);
        channelComparator = new ChannelComparator();
        channelsContentListener = new ChannelsContentListener();
        headlinesContentListener = new HeadlinesContentListener();
        imageContentListener = new ImageContentListener();

        // pre-load logo images from disk cache

        NewsChannel newsChannel;
        Headline.Image hlImage;

        // Loads the first channel's logo and each channel's first thumbnail as soon as the module
        // is read, so the dashboard can show them once built.
        if(newsChannels.size() > 0) {
            newsChannel = newsChannels.get(firstChannelId);
            Channel channel = newsChannel.channel;
            headlinesImages.getChannelLogo(channel, channel.logo, HeadlinesImages.CHANNEL_LOGO_IMAGE_TYPE, densityDpi);
        }

        for(NewsChannel n : newsChannels.values()) {
            newsChannel = n;
            hlImage = newsChannel.getHeadlineImage(0,0);
            if(hlImage != null)
                headlinesImages.getHeadlineThumbnailImage(newsChannel.channel.id, hlImage, densityDpi);
        }
    }
    
    /**
     * Writes the whole module, channels and headlines included; an IOException is logged and the
     * cache keeps its previous copy.
     */
    private void persistModel() {
        Log.debug(TAG, "serializing HeadlinesModule");
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bos);
            objectOutputStream.writeObject(this);
            this.cache.save(PERSISTENT_NAME, bos.toByteArray(), 0);
        } catch (IOException ioex) {
            Log.error(TAG, "Error serializing HeadlinesModule", ioex);
        }
    }

    /**
     * Accepts statuses from 200 to 399 for the news URI only, so 304 is handled and 404 is
     * dropped.
     */
    private class HeadlinesContentListener implements ContentUpdateListener {
        @Override
        public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
            int status = contentUpdateEvent.status;
            if(status < 200 || status >= 400 || !contentUpdateEvent.uri.equals(URI_GET_NEWS))
                return;
            // Set before parsing, so a reply that fails to parse still moves the timestamp sent
            // with the next request.
            lastNewsUpdate = System.currentTimeMillis();
            Log.debug(TAG, "Received by headlinesContentListener " + contentUpdateEvent);
            byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
            setHeadlines(byteArray);
        }
    }
    
    /**
     * Expects the same optional parentheses as setChannels and a top-level object mapping channel
     * id to an array of headline objects.
     */
    private void setHeadlines(byte[] byteArray) {
        String jsonString = new String(byteArray);
        if(jsonString.charAt(0) == '(') {
            jsonString = jsonString.substring(1, jsonString.length()-1);
        }
        JSONTokener jsonTokener = new JSONTokener(jsonString);
        JSONObject obj;
        try {
            obj = (JSONObject)jsonTokener.nextValue();
        } catch(JSONException jsonex) {
            Log.error(TAG, jsonex);
            return;
        }
        
        Headline hl;
        Headline.Image hlImage;
        JSONArray channelNames = obj.names();
        // an empty object has no names
        if(channelNames == null)
            return;
        for(int c=0; c < channelNames.length(); c++) {
            String cid = channelNames.optString(c);
            Log.debug(TAG, "setHeadlines channel=" + cid);
            if(cid == null)
                continue;
            JSONArray channelHeadlinesArray = obj.optJSONArray(cid);
            if(channelHeadlinesArray == null)
                continue;
            
            // Headlines for ids missing from the current map are logged and skipped.
            final NewsChannel newsChannel = newsChannels.get(cid);
            if(newsChannel == null) {
                Log.error(TAG, "Headlines data but no channel data for channel=" + cid);
                continue;
            }

            int channelHeadlineCnt = channelHeadlinesArray.length();
            for(int i=0; i < channelHeadlineCnt; i++) {
                hl = new Headline();
                JSONObject headlineObj = channelHeadlinesArray.optJSONObject(i);
                if(headlineObj == null)
                    continue;
                hl.id = headlineObj.optString("id");
                if(hl.id == null)
                    continue;
                hl.title = headlineObj.optString("title", "");
                Log.debug(TAG, "setHeadlines " + newsChannel + "/" + hl);
                hl.fullstory = headlineObj.optString("fullstory", "");
                hl.summary = headlineObj.optString("summary", "");
                hl.url = headlineObj.optString("url");
                hl.urlOpt = headlineObj.optString("url_opt");
                hl.date = headlineObj.optString("date");
                int imageCnt;
                JSONArray imagesObj = headlineObj.optJSONArray("image");
                if(imagesObj != null)
                    imageCnt = imagesObj.length();
                else
                    imageCnt = 0;
                // Sized from the JSON array; entries that are not objects leave null slots in
                // images.
                hl.images = new Headline.Image[imageCnt];
                if(imagesObj != null) {
                    for(int j = 0; j < imageCnt; j++) {
                        JSONObject imgObj = imagesObj.optJSONObject(j);
                        if(imgObj == null)
                            continue;
                        hl.images[j] = hl.new Image();
                        hl.images[j].imageUrl = imgObj.optString("url");
                        hl.images[j].caption = imgObj.optString("caption", "");
                    }
                }
                newsChannel.addHeadline(hl);
            }
            // Requests the thumbnail for the image the flipper shows; when its bytes arrive,
            // ImageContentListener posts another updateHeadlineView.
            hlImage = newsChannel.getHeadlineImage(0,0);
            if(hlImage != null) {
                headlinesImages.getHeadlineThumbnailImage(newsChannel.channel.id, hlImage, densityDpi);
            }
            // One UI update is posted per channel that had a headline array.
            uiHandler.post(new Runnable() {
                public void run() {
                    updateHeadlineView(newsChannel);
                }
            });
        }

        // Persists whenever the reply had at least one key, even if every channel in it was
        // skipped.
        if(channelNames.length() > 0)
            persistModel();
    }

    /**
     * Same status and URI filter as the news listener, passing the reply to setChannels.
     */
    private class ChannelsContentListener implements ContentUpdateListener {
        @Override
        public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
            int status = contentUpdateEvent.status;
            if(status < 200 || status >= 400 || !contentUpdateEvent.uri.equals(URI_GET_CHANNELS))
                return;
            Log.debug(TAG, "Received by channelsContentListener " + contentUpdateEvent);
            byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
            setChannels(byteArray);
        }
    }

    /**
     * The request context is an array of channel id, Headline.Image and Integer image type, in
     * that order, supplied with the image request.
     */
    class ImageContentListener implements ContentUpdateListener {
        private ImageContentListener() {
        }

        @Override
        public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
            int status = contentUpdateEvent.status;
            if(status < 200 || status >= 400 || !contentUpdateEvent.uri.equals(URI_GET_IMAGE))
                return;
            byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG);
            Object[] requestContext = (Object[]) contentUpdateEvent.arguments.get(ContentManager.REQUEST_CONTEXT_ARG);
            String channelId = (String)requestContext[0];
            Headline.Image hlImage = (Headline.Image)requestContext[1];
            Integer imageType = (Integer)requestContext[2];
            String fileName = null;
            // The bytes are decoded once and the same drawable goes into the model and into
            // loadedImages.
            Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(byteArray), "image");
            Log.debug(TAG, "Received by imageContentListener " + contentUpdateEvent + " channelId="+ channelId + " hlImageId="+(hlImage==null?null:hlImage.imageUrl) + " imageType="+imageType);
            // A channel missing from the current map drops the image without notifying listeners
            // or saving to the cache.
            final NewsChannel newsChannel = newsChannels.get(channelId);
            if(newsChannel == null) {
                Log.error(TAG, "Received image data for missing channel="+channelId);
                return;
            }
            Channel channel = newsChannel.channel;
            switch(imageType) {
                case HeadlinesImages.THUMB_HEADLINE_IMAGE_TYPE: // thumbnail
                    hlImage.drawableThumb = drawable;
                    headlinesImages.loadedImages.put(hlImage.imageUrl, drawable);
                    fileName = headlinesImages.getFileName(hlImage.imageUrl);
                    break;
                case HeadlinesImages.LARGE_HEADLINE_IMAGE_TYPE: // large headline image
                    hlImage.drawableLarge = drawable;
                    // A char plus a String concatenates, so an imageUrl "x.jpg" gives the key
                    // "Lx.jpg" and keeps large and thumbnail entries apart.
                    headlinesImages.loadedImages.put('L'+hlImage.imageUrl, drawable);
                    fileName = headlinesImages.getFileName(hlImage.imageUrl);
                    if(fileName != null)
                        fileName = 'L'+fileName; // prepend "L" to large image file name
                    break;
                case HeadlinesImages.CHANNEL_LOGO_IMAGE_TYPE: // channel logo
                    channel.logo.drawable = drawable;
                    headlinesImages.loadedImages.put(channel.logo.imageUrl, drawable);
                    fileName = headlinesImages.getFileName(channel.logo.imageUrl);
                    break;
                case HeadlinesImages.CHANNEL_LOGOLG_IMAGE_TYPE: // large channel logo
                    channel.logoLg.drawable = drawable;
                    headlinesImages.loadedImages.put(channel.logoLg.imageUrl, drawable);
                    fileName = headlinesImages.getFileName(channel.logoLg.imageUrl);
                    break;
                default:
                    Log.error(TAG, "Invalid image type="+imageType);
                    return;
            }
            // Listeners hear only about image types the switch accepted, since the default case
            // returns first.
            notifyContentUpdateListeners(contentUpdateEvent);
            /* update the appropriate dashboard image for this channel */
            final View dashboardView = dashboardViewRef.get();
            if(dashboardView != null) {
                // The logo is redrawn only for the channel whose logo the dashboard shows.
                if(imageType.intValue() == HeadlinesImages.CHANNEL_LOGO_IMAGE_TYPE && newsChannel.channel.id == firstChannelId) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            updateChannelLogo(dashboardView);
                        }
                    });
                }

                // The item is refreshed only when this object is the image the flipper shows for
                // the channel.
                if(imageType.intValue() == HeadlinesImages.THUMB_HEADLINE_IMAGE_TYPE && hlImage == newsChannel.getHeadlineImage(0,0)) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            updateHeadlineView(newsChannel);
                        }
                    });
                }
            }
            // Raw bytes are saved under the name from getFileName so later loads can come from
            // disk; nothing is saved when that name is null.
            if(fileName != null)
                cache.save(fileName, byteArray, 1440);
        }
    }

    public void registerContentUpdateListener(ContentUpdateListener contentUpdateListener) {
        this.contentListenersSet.add(contentUpdateListener);
    }

    public void unRegisterContentUpdateListener(ContentUpdateListener contentUpdateListener) {
        this.contentListenersSet.remove(contentUpdateListener);
    }

    /**
     * Iterates under the set's own lock, as a synchronized set needs for iteration; an exception
     * from one listener is logged and the rest are still called.
     */
    protected void notifyContentUpdateListeners(ContentUpdateEvent contentUpdateEvent) {
        Log.debug(TAG, "notifyContentUpdateListeners: " + contentUpdateEvent + " listners count=" +contentListenersSet.size() );
        synchronized (contentListenersSet) {
        for(ContentUpdateListener contentUpdateListener : contentListenersSet) {
            Log.debug(TAG, "notifyContentUpdateListeners:  event=" + contentUpdateEvent +" listener=" + contentUpdateListener);
            try {
                contentUpdateListener.onContentUpdate(contentUpdateEvent);
            } catch(Throwable t) {
                Log.error(TAG, "notifyContentUpdateListeners", t);
            }
        }
        }
    }
    
    @Override
    public void preferenceChanged(String key, Object newValue) {
        String prefKey = PreferencesManager.getInstance().getKey(R.string.SettingsRoamingHeadlinesLimitKey);
        if (key == null || ! key.equals(prefKey))
            return;
        unbindFromUpdateService();
        this.bindToUpdateService(SparkApplication.getInstance().getApplicationContext());
    }
}
