/*
 * Builds the heading view for one news channel: colors parsed from the channel's strings, its logo
 * from HeadlinesImages, its name, and a progress icon chosen by headline count. getNewsChannelView
 * records that count and the overlay marker view, which setProgressIconOn then shifts to mark the
 * selected headline, so getNewsChannelView must run first.
 */
package com.evtelor.spark.modules.headlines;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

public class NewsChannelLayout
{
    private static final String TAG = "Headlines.NewsChannelView";

    /**
     * Indexed by headline count, 0 through 20; NewsChannel keeps at most 10.
     */
    private static final int[] progressIconResource = {
        R.drawable.progress_icon_0, R.drawable.progress_icon_1
      , R.drawable.progress_icon_2, R.drawable.progress_icon_3
      , R.drawable.progress_icon_4, R.drawable.progress_icon_5
      , R.drawable.progress_icon_6, R.drawable.progress_icon_7
      , R.drawable.progress_icon_8, R.drawable.progress_icon_9
      , R.drawable.progress_icon_10, R.drawable.progress_icon_11
      , R.drawable.progress_icon_12, R.drawable.progress_icon_13
      , R.drawable.progress_icon_14, R.drawable.progress_icon_15
      , R.drawable.progress_icon_16, R.drawable.progress_icon_17
      , R.drawable.progress_icon_18, R.drawable.progress_icon_19
      , R.drawable.progress_icon_20  
      };
	private HeadlinesImages headlinesImages;
	private NewsChannel newsChannel;
	private int densityDpi;
   	private LayoutInflater inflater;
   	private Resources resources;
   	/**
   	 * Set by getNewsChannelView; null before that.
   	 */
   	private View progressIconOn;
   	/**
   	 * Snapshot of the count when the view was built; later headline additions do not change it.
   	 */
   	private int headlineCount;
   	
	public NewsChannelLayout(Context context, NewsChannel newsChannel, int densityDpi, HeadlinesImages headlinesImages)
	{
		this.newsChannel = newsChannel;
		this.densityDpi = densityDpi;
		this.headlinesImages = headlinesImages;
		this.resources = context.getResources();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public View getNewsChannelView()
	{
    	View newsChannelView = null;
		Log.debug(TAG, "NewsChannelHeadingLayout=" + newsChannel);
		HeadlinesModule.Channel channel = newsChannel.channel;
		// Inflated with no parent; the caller adds the view to its layout.
		newsChannelView = inflater.inflate(R.layout.news_channel, null);
		RelativeLayout newsChannelHeading = (RelativeLayout)newsChannelView.findViewById(R.id.news_channel_heading);
		// Long.decode accepts "0x" or "#" prefixes, and decoding as a long lets an 8-digit ARGB
		// value above the int range, such as "0xFF336699", wrap through intValue to the same
		// 32-bit color.
		newsChannelHeading.setBackgroundColor(Long.decode(channel.hdrColor).intValue());
		ImageView topBorder = (ImageView)newsChannelHeading.findViewById(R.id.topBorder);
		topBorder.setBackgroundColor(Long.decode(channel.topBorder).intValue());
		ImageView channelLogo = (ImageView)newsChannelHeading.findViewById(R.id.channel_logo);
		// Null while the logo is still being requested, which leaves the logo empty.
		Drawable logoDrawable = headlinesImages.getChannelLogo(channel, channel.logo, HeadlinesImages.CHANNEL_LOGO_IMAGE_TYPE, densityDpi);
		channelLogo.setImageDrawable(logoDrawable);
		TextView channelHeadingText = (TextView)newsChannelHeading.findViewById(R.id.channel_heading_text);
		channelHeadingText.setText(channel.name);
		ImageView progressIconView = (ImageView)newsChannelHeading.findViewById(R.id.progress_icon);
		headlineCount = newsChannel.headlines.size();
		Drawable progressIcon = resources.getDrawable(progressIconResource[headlineCount]);
		progressIconView.setImageDrawable(progressIcon);
		progressIconOn = (ImageView)newsChannelHeading.findViewById(R.id.progress_icon_on);
		ImageView btmBorder = (ImageView)newsChannelHeading.findViewById(R.id.btmBorder);
		btmBorder.setBackgroundColor(Long.decode(channel.btmBorder).intValue());
		ImageView shdColor = (ImageView)newsChannelHeading.findViewById(R.id.shdColor);
		shdColor.setBackgroundColor(Long.decode(channel.shdColor).intValue());
		return newsChannelView;
	}
	
    /**
     * Right padding is ((headlineCount - 1 - position) * 4 + 1) * scaleDensity, e.g. 5 headlines,
     * position 0, scale 1.5 gives (16 + 1) * 1.5 = 25; the last position gives 1. A position past
     * headlineCount - 1 makes the padding negative.
     */
    public void setProgressIconOn(int position, float scaleDensity)
    {
    	if (headlineCount != 0) {		
    		int rightPadding = (int)(((headlineCount - 1 - position) * 4 + 1) * scaleDensity);
    		int topPadding = progressIconOn.getPaddingTop();
			// Left and bottom padding are reset to 0 and the top padding is kept.
			progressIconOn.setPadding(0, topPadding, rightPadding, 0);
    	}    	
    }

}
