/*
 * Shows one news channel's headlines as a gallery of large-image synopses that can be scrolled in
 * either direction without end, starting at the headline whose id came in the launching intent.
 * Each selection change updates currentHeadline, loads the large image if the view has none and
 * moves the channel's progress icon. The continue-reading, social-share and SMS handlers all act
 * on currentHeadline. Between onResume and onPause the activity listens for image-cache updates
 * and refreshes the selected view when a large image arrives. The lifecycle methods forward to the
 * ad handler and record the time spent.
 */
package com.evtelor.spark.modules.headlines;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.ads.SparkAdHandler;
import com.evtelor.spark.os.AMS;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.ui.SocialSharingActivity;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsSynopsisActivity extends Activity {
	private static final String TAG = "Headlines.NewsSynopsis";
	private static final String URI_SHORTEN_URL = "url/shorten";
	
	private int width;
	/**
	 * Pixel size for the large headline image type at the screen's density, clamped to zero when
	 * the lookup returns a negative value.
	 */
	private int imageSize;
	private int densityDpi;
	private float scaleDensity;
	private boolean isSocialAuthenticated;
	private Gallery gallery;
	private NewsSynopsisHeadLineAdapter galleryAdapter;
	private NewsChannel newsChannel;
	private NewsChannelLayout channelLayout;
	/**
	 * Headline acted on by the click handlers; it is set from the intent in onCreate and reset on
	 * every selection, and stays null if the id was not found and nothing has been selected yet.
	 */
	private HeadlinesModule.Headline currentHeadline;
	private ContentManager contentManager = ContentManager.getInstance();
	private HeadlinesModule headlinesModule = HeadlinesModule.getInstance();
	private HeadlinesImages headlinesImages = headlinesModule.getHeadlinesImages();
	private ProgressDialog progressDialog;
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	/**
	 * Set in onResume and read in onPause, so each recorded duration covers one resumed period.
	 */
	private long timeStarted;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_synopsis_format);

        Intent intent = getIntent();
        newsChannel = (NewsChannel) intent.getSerializableExtra("newsChannel");
    	String headlineId = intent.getStringExtra("headlineId");
    	Log.debug(TAG, "NewsSynopsisActivity channel="+newsChannel+" headline="+headlineId);
        int position = 0;
        // If the id matches no headline, position stays 0; the clamp below also turns an indexOf
        // result of -1 into 0.
        currentHeadline = newsChannel.getHeadlineForId(headlineId);
        if (null != currentHeadline) {
        	position = newsChannel.headlines.indexOf(currentHeadline);
        }
        if (position < 0) position = 0;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        densityDpi = dm.densityDpi;
		scaleDensity = dm.scaledDensity;
		
		imageSize = headlinesImages.getImageSize(densityDpi, HeadlinesImages.LARGE_HEADLINE_IMAGE_TYPE); 
		if (imageSize < 0) imageSize = 0;

		channelLayout = new NewsChannelLayout(this, newsChannel, densityDpi, headlinesImages);
		
        ViewGroup newsSynopsisLayout = (ViewGroup) findViewById(R.id.news_synopsis_format);
        View channelView = channelLayout.getNewsChannelView();
        // Places the channel view at index 1 of the synopsis layout, after whatever child sits at
        // index 0.
        newsSynopsisLayout.addView(channelView, 1);
                
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        gallery = (Gallery) channelView.findViewById(R.id.news_synopsis_gallery);
        galleryAdapter = new NewsSynopsisHeadLineAdapter(inflater);
        gallery.setAdapter(galleryAdapter);
        // The adapter reports Integer.MAX_VALUE items, so starting near the middle of that range
        // lets the user scroll back as well as forward. Rounding down to a multiple of the
        // headline count makes start % size equal 0, so adding position selects the right
        // headline; with 4 headlines, 1073741823 becomes 1073741820, and position 2 gives
        // 1073741822, which is 2 modulo 4.
        int initHeadline = 1073741823; // 0x3fffffff
        if (newsChannel.headlines.size() > 0) initHeadline -= (initHeadline % newsChannel.headlines.size());
		gallery.setSelection(initHeadline + position);
		gallery.setOnItemSelectedListener(selectedListener);
        gallery.setVisibility(View.VISIBLE);
        
		// Shown by smsShareClick while the shortened URL is requested and dismissed in
		// tinyURLListener.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.L_headlines_prep));
		progressDialog.setIndeterminate(true);
    }
    
    
    @Override
    public void onStart()
    {
    	super.onStart();
		SparkAdHandler.getInstance().onStart(this);
    }

    
    @Override
    public void onResume() {
    	super.onResume();
    	// Paired with the unregister in onPause, so image updates reach this activity only while
    	// it is resumed.
    	headlinesModule.registerContentUpdateListener(imageListener);
    	// The sharing view is visible only when either the Facebook or the Twitter account is
    	// authenticated.
    	isSocialAuthenticated = FacebookAPI.getInstance().isAuthenticated() || TwitterAPI.getInstance().isAuthenticated(); 
    	View headlineSocialShareView = findViewById(R.id.SocialSharing);
    	headlineSocialShareView.setVisibility(isSocialAuthenticated ? View.VISIBLE : View.GONE);
    	timeStarted = System.currentTimeMillis();
    	SparkAdHandler.getInstance().onResume(this);
    }

    @Override
    public void onPause() {
    	headlinesModule.unRegisterContentUpdateListener(imageListener);
    	super.onPause();
		// Milliseconds since the matching onResume, recorded under two analytic keys.
		long timeSpent = System.currentTimeMillis() - timeStarted;
		AnalyticManager.getInstance().record("headlines", "timespent", Long.toString(timeSpent), true);
		AnalyticManager.getInstance().record("headlines", "synopsistimespent", Long.toString(timeSpent), true);
    	SparkAdHandler.getInstance().onPause(this);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
		SparkAdHandler.getInstance().onStop(this);
    }
    
    
	/**
	 * Any failure here, including a null currentHeadline, is logged and does not reach the caller.
	 */
	public void continueReadingClick(View view) {
		try {
			// Launch the web with this headline
			AMS.launchBrowser(currentHeadline.url);
			AnalyticManager.getInstance().record("headlines", "continuereading", "1", true);
		} catch (Throwable t) {
			Log.error(TAG, "Error continue reading", t);
		}
	}
	

	/**
	 * Passes the headline's title and url plus a share label to SocialSharingActivity through an
	 * explicit ACTION_EDIT intent.
	 */
	public void socialShareClick(View view) {
		try {
			// Launch the social share activity
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.putExtra("title", currentHeadline.title);
			intent.putExtra("url", currentHeadline.url);
			intent.putExtra("label", getString(R.string.L_headlines_share));
			intent.setClass(this, SocialSharingActivity.class);
			startActivity(intent);
			AnalyticManager.getInstance().record("headlines", "socialshare", "1", true);
		} catch (Throwable t) {
			Log.error(TAG, "Error sharing headline", t);
		}
	}

	/**
	 * The SMS is not sent here; the shortened URL arrives asynchronously and tinyURLListener
	 * builds and launches the message.
	 */
	public void smsShareClick(View view) {
		// A channel with no headlines has none selected, so there is nothing to share.
		if (null == currentHeadline) return;
		progressDialog.show();

		Map<String, Object> requestParameters = new HashMap<String, Object>();
		requestParameters.put("url", currentHeadline.url);
		contentManager.getContent(tinyURLListener, URI_SHORTEN_URL, requestParameters);
	}
	
    
    /**
     * Decodes the response bytes with the platform default charset and drops a leading and
     * trailing character when the text starts with '(', so ({"result":"x"}) becomes
     * {"result":"x"}. The "result" value is prefixed with the SMS text resource and handed to the
     * SMS composer; on a JSON error it logs and no SMS is opened.
     */
    ContentUpdateListener tinyURLListener = new ContentUpdateListener() {
    	public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
    		progressDialog.dismiss();
			byte[] byteArray = (byte[]) contentUpdateEvent.content.get(ContentManager.OPAQUE_DATA_ARG); 
			String result = new String(byteArray);
			// Strip the surrounding parentheses of a JSONP style response
			if (result.charAt(0) == '(') {
				result = result.substring(1, result.length()-1);
			}
			JSONTokener jsonTokener = new JSONTokener(result);
			try {
				JSONObject jsonObj = new JSONObject(jsonTokener);
				result = getString(R.string.L_headlines_smsPreTxt)+jsonObj.getString("result");
				AMS.launchSMS(null, result);
				AnalyticManager.getInstance().record("headlines", "smsshare", "1", true);
			} catch(JSONException e){
				Log.error(TAG, "Bad tiny url JSON", e);
			}
    	}
    };
    

    /**
     * Maps the gallery position to a headline index by modulo; with 4 headlines, position
     * 1073741822 gives index 2. Any exception, such as the ArithmeticException from a modulo by
     * zero on an empty channel, is ignored, leaving currentHeadline unchanged.
     */
    AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
        // Set the icon to on or off depending on position of headline
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	try {
            	// Convert the position into the index (in case we are half way through a cycle)
	            int idx = position%newsChannel.headlines.size();
	            currentHeadline = newsChannel.getHeadline(idx);
	            setHeadlineGalleryItemImage(view, idx);
				channelLayout.setProgressIconOn(idx, scaleDensity);
        	} catch (Throwable t) {
        	}
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    ContentUpdateListener imageListener = new ContentUpdateListener() {
		public void onContentUpdate(ContentUpdateEvent event) {
			if (event.uri == "imagecache/getimage") {
				Object[] requestContext = (Object[]) event.arguments.get(ContentManager.REQUEST_CONTEXT_ARG);
				// Slot 2 of the request context holds the image type of the cache request, which
				// decides whether this event concerns a large headline image.
				Integer imageType = (Integer) requestContext[2];
				// runOnUiThread makes the view update happen on the UI thread whatever thread
				// delivered the event.
				if (imageType.intValue() == HeadlinesImages.LARGE_HEADLINE_IMAGE_TYPE) runOnUiThread(updateSelectedView);
			} 		
		}
    	
    	// Refreshes only the currently selected view, looking up its adapter position again at run
    	// time rather than using the one from when the event arrived.
    	Runnable updateSelectedView = new Runnable() {
    		public void run() {
    			View headlineView = gallery.getSelectedView();
    			int position = gallery.getPositionForView(headlineView);
    			setHeadlineGalleryItemImage(headlineView, position);
    		}
        	
        };
    };    
    
    /**
     * Loads the large image only when the view's image slot is empty, so an image already shown is
     * not replaced. The ImageView comes from the tag set in the adapter's getView, not from a view
     * lookup. A null view is ignored, a null image leaves the view unchanged, and exceptions are
     * swallowed.
     */
    private void setHeadlineGalleryItemImage(View view, int position) {
    	if (null != view) {
	        // If not set, obtain and set the image
	        ImageView headlineImageView = (ImageView) view.getTag(R.id.news_synopsis_image);
	        Drawable drawable = headlineImageView.getDrawable();
	        try {
		        if (null == drawable) {
		        	// Convert the position into the index (in case we are half way through a cycle)
		            int idx = position%newsChannel.headlines.size();
		            Drawable image = null;
		        	HeadlinesModule.Headline.Image img = newsChannel.getHeadlineImage(idx, 0);
		            if (null != img ) {
		            	image= headlinesImages.getHeadlineLargeImage(newsChannel.channel.id, img, densityDpi);
		            }
		            if (null != image) headlineImageView.setImageDrawable(image);
		        }
	        } catch (Throwable t) {
	        }
    	}
    }


    // Adaptor for the headlines
    class NewsSynopsisHeadLineAdapter extends BaseAdapter {

    	private LayoutInflater inflater; 
    	
    	NewsSynopsisHeadLineAdapter(LayoutInflater inflater) {
    		this.inflater = inflater;
    	}
    	
    	/**
    	 * Integer.MAX_VALUE makes the gallery appear endless; getView folds positions back to real
    	 * headlines by modulo.
    	 */
    	public int getCount() {
    		// Endless while the channel has headlines; none to show when it has none.
    		return newsChannel.headlines.size() > 0 ? Integer.MAX_VALUE : 0;
    	}

    	/**
    	 * Items and ids are the raw gallery position itself, not the headline.
    	 */
    	public Object getItem(int position) {
    		return position;
    	}
    	
    	public long getItemId(int position) {
    		return position;
    	}

    	/**
    	 * Builds or recycles a synopsis view for the headline at position modulo the headline
    	 * count, filling image, title, summary and formatted date.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {

    		try {
            	// Convert the position into the index (in case we are half way through a cycle)
    			if (newsChannel.headlines.size() > 0) position = position%newsChannel.headlines.size();
	            
	            // Obtain the headline for the given position
    			HeadlinesModule.Headline headline = newsChannel.getHeadline(position); 
    			HeadlinesModule.Headline.Image hlImage = newsChannel.getHeadlineImage(position, 0); 
    	        Drawable image = null;
    			if (null != hlImage) {
    				// Set the image
    				image = hlImage.drawableLarge;	
    			}

    			
        		ImageView imageView = null;
        		TextView textViewTitle = null; 
        		TextView textViewDateTime = null; 
        		TextView textViewStory = null; 
        		View view = null;
        		// A recycled view carries its child views as tags set when it was inflated, so
        		// they are reused without another lookup.
        		if (null != convertView) {
        			view = convertView;
        			imageView = (ImageView) convertView.getTag(R.id.news_synopsis_image);
        			textViewTitle = (TextView) convertView.getTag(R.id.news_synopsis_title);
        			textViewDateTime = (TextView) convertView.getTag(R.id.news_synopsis_datetime);
        			textViewStory = (TextView) convertView.getTag(R.id.news_synopsis_story);
        		} else {
    	    		view = inflater.inflate(R.layout.news_synopsis_headline, null);
    	
    	    		// Obtain the image
    	    		imageView = (ImageView) view.findViewById(R.id.news_synopsis_image);
    	    		view.setTag(R.id.news_synopsis_image, imageView);
    	
    	    		// Obtain the headline text view
    	    		textViewTitle = (TextView) view.findViewById(R.id.news_synopsis_title);
    	    		view.setTag(R.id.news_synopsis_title, textViewTitle);

    	    		// Obtain the date-time view
    	    		textViewDateTime = (TextView) view.findViewById(R.id.news_synopsis_datetime);
    	    		view.setTag(R.id.news_synopsis_datetime, textViewDateTime);

    	    		// Obtain the story text view
    	    		textViewStory = (TextView) view.findViewById(R.id.news_synopsis_story);
    	    		view.setTag(R.id.news_synopsis_story, textViewStory);
        		}

        		
        		// Reserves the large image size even while the drawable is null, so the layout
        		// does not shift when the image loads later.
        		imageView.setMinimumWidth(imageSize);
    			imageView.setMinimumHeight(imageSize);

				// Set the image
				imageView.setImageDrawable(image);

    			// Set the headline text
    			textViewTitle.setText(headline.title);
    			textViewStory.setText(headline.summary);

    			// Set the date / time
    			textViewDateTime.setText("");
    			if (null != headline.date && !headline.date.isEmpty()) {
	    			try {
	    				// Appending "000" turns a seconds value into milliseconds; for example,
	    				// "1300000000" becomes 1300000000000. A non-numeric date is ignored and
	    				// the date text stays empty.
	    				long timeMillis = Long.parseLong(headline.date+"000");
	    				textViewDateTime.setText(dateFormat.format(new Date(timeMillis)));
	    			} catch (NumberFormatException e) {}
    			}

        		// Each page is made at least the full screen width, so one headline fills the
        		// gallery at a time.
        		view.setMinimumWidth(width);
            	
    			return view;
    		} catch (Throwable t) {
    			Log.error(TAG, "getView", t);
    		}
    		// After any exception is logged, null is returned in place of a view.
    		return null;
    	}
    }
}
