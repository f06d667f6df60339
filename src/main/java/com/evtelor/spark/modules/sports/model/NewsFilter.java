/*
 * Content filter typed to Article, built either empty or with a channel and period passed up to
 * ContentFilter.
 */
package com.evtelor.spark.modules.sports.model;

import com.evtelor.spark.modules.sports.Article;
import com.evtelor.spark.modules.sports.ChannelRecord;

public class NewsFilter extends ContentFilter<Article> {
	
	public NewsFilter() {
		
	}
	
	public NewsFilter(ChannelRecord channel, int period) {
		super(channel, period);
	}
}
