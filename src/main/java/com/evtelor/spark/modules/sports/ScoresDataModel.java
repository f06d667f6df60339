/*
 * Score-typed content model. Filtering is passed straight to ContentDataModel, and a convenience
 * add builds a Score before handing it to the base add.
 */
package com.evtelor.spark.modules.sports;

import com.evtelor.spark.modules.sports.model.Filter;
import com.evtelor.spark.modules.sports.model.FilteredModel;

import java.util.List;

public class ScoresDataModel extends ContentDataModel<Score> {

	private static final String TAG = ScoresDataModel.class.getSimpleName();
	
	public ScoresDataModel() {
		super();
	}

	/**
	 * The implicit super() has already created an empty list, so the scores are copied into that
	 * list rather than adopted; a null list would throw here.
	 */
	public ScoresDataModel(List<Score> scores) {

		setRecords(scores);
	}

	@Override
	public FilteredModel<Score> getFilteredRecords(Filter<Score> filter) {
		return super.getFilteredRecords(filter);
	}
	
	public boolean add(String[] players, String[] scores, 
			Score.ScoreType scoreType, ChannelRecord channel, int timePeriod) {
		
		return this.add(new Score(players, scores, scoreType, channel, timePeriod));
	}
}
