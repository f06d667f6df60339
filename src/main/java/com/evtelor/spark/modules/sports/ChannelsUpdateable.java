/*
 * Connects the channel model to the periodic update handling in SubModuleUpdateable. The
 * constructor sets a default update frequency of 1440. Every activity result, whatever its codes,
 * makes the model notify its listeners.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.content.Intent;

import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.util.Log;

public class ChannelsUpdateable extends SubModuleUpdateable {

	public static final int CHANNELS_DEFAULT_FREQ = 1440;
	
	private static final String TAG = ChannelsUpdateable.class.getSimpleName();

	private FilteredModel<ChannelRecord> dataModel;
	
	
	public ChannelsUpdateable(Context context, FilteredModel<ChannelRecord> dataModel) {
		super(context);
		
		this.dataModel = dataModel;

		setUpdateFrequency(CHANNELS_DEFAULT_FREQ);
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
