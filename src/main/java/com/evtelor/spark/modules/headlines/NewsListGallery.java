package com.evtelor.spark.modules.headlines;

import android.content.Context;
import android.util.AttributeSet;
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
import com.evtelor.spark.util.Log;

/**
 * Gallery that looks endless. The adapter reports Integer.MAX_VALUE items, and every position is
 * reduced modulo the headline count, so scrolling cycles through the headlines.
 */
public class NewsListGallery extends Gallery {
	private static final String TAG = "Headlines.NewsListGallery";
	private float scaleDensity;
	private int width;
	private int imageSize;
	private NewsChannel newsChannel;
	private NewsChannelLayout channelLayout;
	private NewsListActivity newsListActivity;
	
	public NewsListGallery(Context context) {
		super(context);
	}
	
    public NewsListGallery(Context context, AttributeSet attributeSet) {
    	super(context, attributeSet);
    }

    public NewsListGallery(Context context, AttributeSet attributeSet, int defaultStyle) {
		super(context, attributeSet, defaultStyle);
	}

    /**
     * Call this before the gallery is shown. The selection listener and the adapter read the
     * fields set here.
     */
    public void init(NewsListActivity newsListActivity, NewsChannel newsChannel, NewsChannelLayout channelLayout,
    			LayoutInflater inflater, DisplayMetrics dm, HeadlinesImages headlinesImages) {
		this.newsListActivity = newsListActivity;
		this.newsChannel = newsChannel;
		this.channelLayout = channelLayout;

		// Set the scale density
		this.scaleDensity = dm.scaledDensity;
		
		// Determine image size to use for this channel
		int densityDpi = dm.densityDpi;
		width = dm.widthPixels;
		
		imageSize = headlinesImages.getImageSize(densityDpi, HeadlinesImages.THUMB_HEADLINE_IMAGE_TYPE); 
		// A negative size is clamped to 0 so the setMinimumWidth and setMinimumHeight calls in
		// getView get a non-negative value.
		if (imageSize < 0) imageSize = 0;

        // Add an item selected listener to update the image and progress icon of the selected headline
        setOnItemSelectedListener(selectedListener);

        // Add the adapter to display the headline images
    	setAdapter(new NewsListHeadLineAdapter(inflater));

    	// Add a listener so that we can bring up the headlines
    	HeadlinesModule.HeadlineOnClickListener onClick = new HeadlinesModule.HeadlineOnClickListener(newsListActivity, newsChannel);
		setOnItemClickListener(onClick);
    }
    
    
    /**
     * Passes the raw gallery position, not the value reduced modulo the headline count.
     */
    Runnable updateSelectedView = new Runnable() {
		public void run() {
			View headlineView = getSelectedView();
			int position = getPositionForView(headlineView);
			newsListActivity.setHeadlineGalleryItemImage(newsChannel, headlineView, position);
		}
    	
    };

    OnItemSelectedListener selectedListener = new OnItemSelectedListener() {
    	
        // Set the icon to on or off depending on position of headline
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	// An empty headline list makes the modulo throw ArithmeticException. The catch absorbs
        	// it, so the selection then changes nothing.
        	try {
            	// Convert the position into the index (in case we are half way through a cycle)
	            int idx = position%newsChannel.headlines.size();
	            newsListActivity.setHeadlineGalleryItemImage(newsChannel, view, idx);
				channelLayout.setProgressIconOn(idx, scaleDensity);
        	} catch (Throwable t) {
        	}
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    
    // Adaptor for the headlines
    class NewsListHeadLineAdapter extends BaseAdapter {

    	private LayoutInflater inflater;
    	
    	NewsListHeadLineAdapter(LayoutInflater inflater) {
    		this.inflater = inflater;
    	}
    	
    	public int getCount() {
    		// This makes the gallery effectively endless; getView maps each position back to a
    		// headline index.
    		return Integer.MAX_VALUE;
    	}

    	public Object getItem(int position) {
    		return position;
    	}
    	
    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {

    		ImageView imageView = null;
    		TextView textView = null; 
    		View view = null;
    		if (null != convertView) {
    			view = convertView;
    			// These keyed tags are set below when the view is inflated, so convertView must be
    			// a view this adapter created.
    			imageView = (ImageView) convertView.getTag(R.id.news_list_headline_image);
    			textView = (TextView) convertView.getTag(R.id.news_list_headline_text);
    		} else {
	    		view = inflater.inflate(R.layout.news_list_headline, null);
	
	    		// Obtain the image
	    		imageView = (ImageView) view.findViewById(R.id.news_list_headline_image);
	    		view.setTag(R.id.news_list_headline_image, imageView);
	
	    		// Obtain the headline text view
	    		textView = (TextView) view.findViewById(R.id.news_list_headline_text);
	    		view.setTag(R.id.news_list_headline_text, textView);
    		}

    		
    		imageView.setMinimumWidth(imageSize);
			imageView.setMinimumHeight(imageSize);
    		// Full screen width, so each item fills the screen.
    		view.setMinimumWidth(width);

    		try {
    			// Convert the position into the index (in case we are half way through a cycle)
	            position = position%newsChannel.headlines.size();

	            // Obtain the headline & image for the given position
    			HeadlinesModule.Headline headline = newsChannel.getHeadline(position); 
    			HeadlinesModule.Headline.Image hlImage = newsChannel.getHeadlineImage(position, 0); 

    			// Show the image (as not everyone has an image)	
    			if (null != hlImage) {
    				// Set the image
    				imageView.setImageDrawable(hlImage.drawableThumb);
    			} else {
    				// Clears the image so a recycled view does not keep the previous headline's
    				// picture.
    				imageView.setImageDrawable(null);
    			}

    			// Set the headline text
    			textView.setText(headline.summary);

				// Uses the plain tag slot; the keyed tags holding the child views are unaffected.
				view.setTag(headline);
    		} catch (Throwable t) {
    			// On failure the view is still returned, with whatever content it already held.
    			Log.error(TAG, "Exception in NewsListHeadLineAdapter.getView("+position+", "+view+", "+parent+")");
				Log.error(TAG, "Throwable = "+t);
    		}

    		return view;
    	}
    }
}
