/*
 * Connects the score model to the periodic update handling in SubModuleUpdateable. The constructor
 * sets a default update frequency of 1. Every activity result, whatever its codes, makes the model
 * notify its listeners.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.content.Intent;

import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.util.Log;

public class ScoresUpdateable extends SubModuleUpdateable {

	public static final int SCORES_DEFAULT_FREQ = 1;
	
	private static final String TAG = ScoresUpdateable.class.getSimpleName();

	private FilteredModel<Score> dataModel;
	
	
	public ScoresUpdateable(Context context, FilteredModel<Score> dataModel) {
		super(context);
		
		this.dataModel = dataModel;

		setUpdateFrequency(SCORES_DEFAULT_FREQ);
	}

	
	@Override
	public void update() {
		super.update();
		Log.debug(TAG, "update called");
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code, result code and data are all ignored; this needs a non-null model.
		dataModel.notifyModelListeners();

	}

}
