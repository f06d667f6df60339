/*
 * Holds one channel's most recent headlines, newest first and capped at MAX_HEADLINES, plus an
 * index from headline id to headline. The list is serialized; the id map is transient and rebuilt
 * from the list in readObject. addHeadline keeps the list and the map in step.
 */
package com.evtelor.spark.modules.headlines;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsChannel implements Serializable
{
    private static final String TAG = "Headlines.NewsChannel";

	static final long serialVersionUID = 0L;
	public static final int MAX_HEADLINES = 10;
	
	HeadlinesModule.Channel channel; 
	/**
	 * Index 0 is the newest headline; the tail is dropped when the cap is passed.
	 */
	List<HeadlinesModule.Headline> headlines = Collections.synchronizedList(new ArrayList<HeadlinesModule.Headline>());
	private transient Map<String,HeadlinesModule.Headline> headlinesMap = Collections.synchronizedMap(new HashMap<String,HeadlinesModule.Headline>());
	
	public NewsChannel(HeadlinesModule.Channel channel)
	{
	 this.channel = channel;
	}
	
	/**
	 * Transient fields skip their initializers on deserialization, so without this headlinesMap
	 * would be null.
	 */
	private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException 
	{
		os.defaultReadObject();
		headlinesMap = Collections.synchronizedMap(new HashMap<String,HeadlinesModule.Headline>()); 
		// If two stored headlines share an id, the later one in the list, the older, ends up in
		// the map.
		for(HeadlinesModule.Headline hl : headlines) {
			headlinesMap.put(hl.id, hl);
		}
	}
	
	public HeadlinesModule.Headline getHeadline(int hlIndex)
	{
		// Indexes at or past the end give null.
		return (hlIndex < headlines.size()) ? headlines.get(hlIndex) : null;		
	}
	public HeadlinesModule.Headline.Image getHeadlineImage(int hlIndex, int imageIndex)
	{
		HeadlinesModule.Headline.Image hlImage = null;
		HeadlinesModule.Headline headline = getHeadline(hlIndex);
		if (headline != null && imageIndex < headline.images.length) {
			hlImage = headline.images[imageIndex];
		}
		return hlImage;		
	}

	public synchronized void addHeadline(HeadlinesModule.Headline headline)
	{
	 // A repeated id leaves its earlier copy in the list; the map then points to the new one.
	 headlines.add(0, headline);  // add at head
     headlinesMap.put(headline.id, headline);
	
	 // The list grows by one per call, so removing the one entry at index MAX_HEADLINES restores
	 // the cap of 10.
	 if (headlines.size() > MAX_HEADLINES) {
		 HeadlinesModule.Headline oldHeadline = headlines.get(MAX_HEADLINES);
		 headlines.remove(MAX_HEADLINES);  // remove from tail
		 // A newer copy with the same id keeps its map entry.
		 if (headlinesMap.get(oldHeadline.id) == oldHeadline) headlinesMap.remove(oldHeadline.id);
     }	 
	}
	
    public HeadlinesModule.Headline getHeadlineForId(String headlineId)
    {
		return ((headlineId == null) ? null : headlinesMap.get(headlineId));
    }
    

    
    public String toString()
    {
    	return "NewsChannel[" + channel + ",headlines.count=" + headlines.size() + "]";
    }
}
