/*
 * Shows one scrolling headline gallery per news channel, stacked vertically. onCreate takes the
 * channel list from the launch intent or the module, builds a NewsChannelLayout heading and a
 * NewsListGallery for each channel, and records each gallery by channel id. While the activity is
 * resumed, imageListener is registered with the module, and when a thumbnail request completes it
 * runs that channel's gallery update on the UI thread. setHeadlineGalleryItemImage fills a
 * headline view's image only while it is empty, through HeadlinesImages, which may start a fetch.
 * The ad handler follows each lifecycle step, and onPause records the time spent on screen.
 */
package com.evtelor.spark.modules.headlines;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtelor.spark.R;
import com.evtelor.spark.ads.SparkAdHandler;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsListActivity extends Activity
{
    private static final String TAG = "Headlines.NewsList";
    /**
     * Set in onResume and read in onPause to report time on screen in milliseconds.
     */
    private long timeStarted;

	private int densityDpi;
	private int imageSize;

    /**
     * Field initializers run at construction, so the module and its image helper are fetched
     * before onCreate.
     */
    private HeadlinesModule headlinesModule = HeadlinesModule.getInstance();
    private HeadlinesImages headlinesImages = headlinesModule.getHeadlinesImages();
    
    private Map<String,NewsListGallery> galleries = new HashMap<String,NewsListGallery>();
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.news_list_format);
        
        @SuppressWarnings("unchecked")
        List<NewsChannel> newsChannels = (List<NewsChannel>)getIntent().getSerializableExtra("newsChannels");
        // The home-screen widget starts this screen without the extra: show the module's channels,
        // or, before its first update, the ones it saved last.
        if (newsChannels == null) {
            // The saved module is loaded only when the live one has no channels; if loading gives
            // null, the live module's empty channels are used and the list is empty.
            HeadlinesModule saved = headlinesModule.newsChannels.isEmpty() ? HeadlinesModule.getPersistentHeadlinesModule() : null;
            newsChannels = new ArrayList<NewsChannel>((saved != null ? saved : headlinesModule).newsChannels.values());
        }
        Log.debug(TAG, "NewsListActivity channel count=" + newsChannels.size());
        
		DisplayMetrics dm = getResources().getDisplayMetrics();
		densityDpi = dm.densityDpi;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout channelListView = (LinearLayout)findViewById(R.id.news_list_format);        

		// add each news channel and headlines to the view
		for(NewsChannel newsChannel : newsChannels) {
			NewsChannelLayout channelLayout = new NewsChannelLayout(this, newsChannel, densityDpi, headlinesImages);
			View newsChannelView = channelLayout.getNewsChannelView();
			channelListView.addView(newsChannelView);
			
			NewsListGallery gallery = (NewsListGallery)newsChannelView.findViewById(R.id.news_list_gallery);
			gallery.init(this, newsChannel, channelLayout, inflater, dm, headlinesImages);
			// Starts at 2^30 - 1 rounded down to a multiple of the headline count, so that
			// position maps to headline 0 under the modulo in setHeadlineGalleryItemImage, far
			// from both ends; e.g. 10 headlines gives 1073741820.
			int center = (1 << 30) - 1;
			if (newsChannel.headlines.size() > 0) {
				center -= center % newsChannel.headlines.size();
			}
			gallery.setSelection(center);
			gallery.setVisibility(View.VISIBLE);
			
			// Keyed by channel id, which imageListener reads from the request context to find the
			// gallery; a repeated id keeps only the last gallery.
			galleries.put(newsChannel.channel.id, gallery);
		}
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
    	try {
    		SparkAdHandler.getInstance().onStart(this);
    	} 
        catch (Throwable t) {
        	Log.error(TAG, "Error in onStart", t);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // need to register for the new image request
        headlinesModule.registerContentUpdateListener(imageListener);
        timeStarted = System.currentTimeMillis();

    	try {
    		SparkAdHandler.getInstance().onResume(this);
    	} 
        catch (Throwable t) {
        	Log.error(TAG, "Error in onResume", t);
        }
    }
    
    @Override 
    public void onPause()
    {
    	try {
    		// Pairs with the registration in onResume, so image updates that complete while paused
    		// are not passed to the galleries.
    		headlinesModule.unRegisterContentUpdateListener(imageListener);
    		super.onPause();
        
    		long timeSpent = System.currentTimeMillis() - timeStarted;
            	
    		AnalyticManager.getInstance().record("headlines", "timespent", Long.toString(timeSpent), true);

    		SparkAdHandler.getInstance().onPause(this);
    	} 
    	catch (Throwable t) {
    		Log.error(TAG, "Error in onPause", t);
    	}
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
    	try {
    		SparkAdHandler.getInstance().onStop(this);
    	} 
        catch (Throwable t) {
        	Log.error(TAG, "Error in onStop", t);
        }
    }
    
    ContentUpdateListener imageListener = new ContentUpdateListener() {
		@Override
		public void onContentUpdate(ContentUpdateEvent event)
		{
	    	if (event.uri == "imagecache/getimage") {
	    		// request context passed with the image request: channel id, image, image type
	    		Object[] requestContext = (Object[])event.arguments.get(ContentManager.REQUEST_CONTEXT_ARG);
	    		String channelId = (String)requestContext[0];
	    		Integer imageType = (Integer)requestContext[2];
	    		// Only thumbnails refresh a gallery; large images and channel logos are ignored
	    		// here.
	    		if (imageType == HeadlinesImages.THUMB_HEADLINE_IMAGE_TYPE) {
    		    	NewsListGallery gallery = galleries.get(channelId);
    		    	if (gallery != null) {
    		    		// runOnUiThread posts the update when called off the UI thread and runs it
    		    		// at once when already on it.
    		    		runOnUiThread(gallery.updateSelectedView);
    		    	}
    	    	}
	    	}
		}
    };
    
    /**
     * Maps the gallery's large position back to a headline with a modulo and uses its first image;
     * with no headlines the modulo throws and the empty catch leaves the view unchanged, as it
     * does for any other failure.
     */
    public void setHeadlineGalleryItemImage(NewsChannel newsChannel, View headlineView, int position)
    {
    	if (headlineView != null) {
    		// The ImageView is read from the view's tag under this id, not found by id.
    		ImageView headlineImage = (ImageView)headlineView.getTag(R.id.news_list_headline_image);
    		Drawable drawable = headlineImage.getDrawable();
    		try {
    			// An image already set is kept, so repeated updates never reload it.
    			if (drawable == null) {
    				HeadlinesModule.Headline.Image hlImage = newsChannel.getHeadlineImage(position % newsChannel.headlines.size(), 0);
    				Drawable thumbDrawable = (hlImage == null) ? null : headlinesImages.getHeadlineThumbnailImage(newsChannel.channel.id, hlImage, densityDpi);
    				if (thumbDrawable != null) {
    					headlineImage.setImageDrawable(thumbDrawable);
    				}
    			}
    		}
    		catch (Throwable t) {}
    	}
    }
}
