/*
 * Article-typed content model. Filtering is passed straight to ContentDataModel. A convenience add
 * builds an Article from text, icon and channel and hands it to the base add, which appends it and
 * notifies listeners.
 */
package com.evtelor.spark.modules.sports;

import com.evtelor.spark.modules.sports.model.Filter;
import com.evtelor.spark.modules.sports.model.FilteredModel;

import java.util.List;

public class NewsDataModel extends ContentDataModel<Article> {
	
	private static final String TAG = NewsDataModel.class.getSimpleName();

	public NewsDataModel() {
		super();
	}

	public NewsDataModel(List<Article> articles) {

		super(articles);
	}

	@Override
	public FilteredModel<Article> getFilteredRecords(Filter<Article> filter) {
		return super.getFilteredRecords(filter);
	}
	
	public boolean add(String text, String icon, ChannelRecord channel) {
		
		return this.add(new Article(text, icon, channel));
	}
	
}
