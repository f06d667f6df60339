/*
 * Shows a horizontal radio group with one button for each preferred channel in a filtered channel
 * model, and rebuilds the group on each refresh. The constructor and refresh both run the same
 * configure step, which clears the group before filling it. Each button's top drawable is a state
 * list that switches between the channel's active and idle icons. Both icons are looked up by name
 * in R.drawable through reflection and scaled to 70% of their intrinsic size.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evtelor.spark.R;
import com.evtelor.spark.RefreshableView;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class ChannelsPanelMgr extends RefreshableView 
	implements CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = ChannelsPanelMgr.class.getSimpleName();

	/**
	 * This group is the view's only child; configureChannels empties it and refills it on every
	 * call.
	 */
	private RadioGroup channelsGroup;


	public ChannelsPanelMgr(Context context, FilteredModel<ChannelRecord> channels) {
		super(context, channels);
		
		this.channelsGroup = new RadioGroup(context);
		this.channelsGroup.setOrientation(RadioGroup.HORIZONTAL);
		addView(this.channelsGroup);

		Log.debug(TAG, "ChannelsPanelMgr - top");
		
		configureChannels(context, channels);
	}
	
	/**
	 * Overload used by refresh, which has no context argument, so it takes the view's own context.
	 */
	private void configureChannels(FilteredModel<ChannelRecord> chModel) {
		
		Context context = getContext();
		configureChannels(context, chModel);
		
	}	
	
	private void configureChannels(Context context, FilteredModel<ChannelRecord> chModel) {

		// Clearing first stops buttons from piling up across refreshes; a null or empty model
		// leaves the group empty.
		channelsGroup.removeAllViewsInLayout();
		
		if ((chModel == null) || (!chModel.hasRecords())) {
			
			Log.debug(TAG, "No channels to add to view");
			
		}
		else {	
			
			Log.debug(TAG,"We have channels time to update view!");

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			List<ChannelRecord> channels = chModel.getRecords();
			
			RadioButton btnView = null;
			Drawable d_active = null;
			Drawable d_idle = null;
			StateListDrawable sld = null;

			int w = 0;
			int h = 0;
			int tmpW = 0;
			int tmpH = 0;

			for (ChannelRecord channel : channels) {

				if (channel.isPreferred()) {

					btnView = (RadioButton)inflater.inflate(
							R.layout.sports_channel_btn2, null);

					// The sizes are reset for each channel, so a missing icon cannot take on the
					// previous channel's dimensions.
					w = 0;
					h = 0;
					tmpW = 0;
					tmpH = 0;

					d_idle = getSportsChannelIconHack(channel.getIconIdle());
					if (d_idle != null) {
						// Scaled to 70% with truncating integer division: a 100x60 idle icon gets
						// bounds of 70x42.
						w = ((d_idle.getIntrinsicWidth()*7)/10);
						h = ((d_idle.getIntrinsicHeight()*7)/10);
						d_idle.setBounds(0,0,w,h);
					}

					d_active = getSportsChannelIconHack(channel.getIconActive());
					if (d_active != null) {
						tmpW = ((d_active.getIntrinsicWidth()*7)/10);
						tmpH = ((d_active.getIntrinsicHeight()*7)/10);
						d_active.setBounds(0,0,tmpW,tmpH);
					}

					// The state list takes the larger scaled size on each axis so either icon
					// fits; an idle icon of 70x42 and an active icon of 63x49 give 70x49.
					w = Math.max(w, tmpW);
					h = Math.max(h, tmpH);

					sld = new StateListDrawable();
					sld.setBounds(0,0,w,h);
					// A state list uses the first entry that matches, so the checked state must
					// come before the empty set, which matches every state.
					sld.addState(new int[] {android.R.attr.state_checked}, d_active);
					sld.addState(new int[] {}, d_idle);

					btnView.setText(channel.getName());
					// setCompoundDrawables uses bounds that are already set rather than intrinsic
					// sizes, which is why setBounds is called above; the icon sits above the text.
					btnView.setCompoundDrawables(null, sld, null, null);

					if (channel.isActiveChannel()) {
						btnView.setChecked(true);
					}

					channelsGroup.addView(btnView);

				}

			}

		}

	}

	
	// Looks up a drawable resource by its field name in R.drawable
	private Drawable getSportsChannelIconHack(String iconName) {

		// Every lookup failure prints its stack trace and leaves this null, so callers get null
		// for a missing or unknown icon.
		Drawable retval = null;

		if (iconName != null) {
			try {
				// getField only finds public fields, and because the drawable id is a static
				// field, getInt ignores the object it is passed.
				Field field = R.drawable.class.getField(iconName);
				int resId = field.getInt(field);
				retval = this.getResources().getDrawable(resId);
			}
			catch (SecurityException se) {
				se.printStackTrace();
				return retval;
			}
			catch (IllegalArgumentException iarge) {
				iarge.printStackTrace();
				return retval;
			}
			catch (Resources.NotFoundException nfe) {
				nfe.printStackTrace();
				return retval;
			}
			catch (NoSuchFieldException nsfe) {
				nsfe.printStackTrace();
				return retval;
			}
			catch (IllegalAccessException iaccesse) {
				iaccesse.printStackTrace();
			}

		}

		return retval;

	}

	
	@Override 
	public void refresh() {
		Log.debug(TAG, "On model update called");
		// Unchecked cast: mModel must be the FilteredModel<ChannelRecord> that was passed to the
		// constructor.
		configureChannels((FilteredModel<ChannelRecord>)mModel);
	}

	
	public void setActiveChannel(Object object) {

	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

}
