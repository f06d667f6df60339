/*
 * Dashboard view for the sports module. The constructor inflates the layout, shows a busy panel in
 * the center frame and fills the channel strip with a panel bound to the master channel model.
 * refresh later replaces the content of the center frame with a scores or news panel chosen by the
 * module's current mode and built on a filter for the module's active channel. The module and the
 * inherited model are cast to SportsModule and SportsDataModel without checks, so only those types
 * work here.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.RefreshableView;
import com.evtelor.spark.modules.sports.model.ArticleFilter;
import com.evtelor.spark.modules.sports.model.ChannelFilter;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.modules.sports.model.ScoreFilter;
import com.evtelor.spark.ui.BusyPanel;
import com.evtelor.spark.util.Log;

public class SportsModuleView extends ModuleView {
	private static final String TAG = SportsModuleView.class.getSimpleName();

	private View mainView;
	private FrameLayout centerLayout;
	private LinearLayout channelsLayout;

	private ChannelsPanelMgr channelsPanelMgr;

	public SportsModuleView(Context context, com.evtelor.spark.Module module) {
		super(context, module);

		Log.debug(TAG, "Create Sports Module View");
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate the layout and configure
		mainView = inflater.inflate(R.layout.sports_module_layout, null);

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layout);
		this.addView(mainView);

		// Until we get a score, show busy indicator
		centerLayout = (FrameLayout) this
				.findViewById(R.id.sportsScoreFrameId);
		// The busy panel stays only until the first refresh, which removes every child of the
		// center frame.
		BusyPanel busyPanel = new BusyPanel(context,
				R.string.L_sports_retrieving);
		centerLayout.addView(busyPanel);

		// Create the channels panel
		channelsLayout = (LinearLayout) this
				.findViewById(R.id.sportsChannelBtnLayoutId);
		// Emptying the strip first leaves the channels panel as its only child.
		channelsLayout.removeAllViewsInLayout();

		// Create the channelsPanel
		Log.debug(TAG, "Create filter - PREFCH");
		ChannelFilter filter = ((SportsDataModel) mModel)
				.getAllChannelsFilter();
		// The all-channels filter yields the master model cached in the data model, so the panel
		// sees changes made through setChannels.
		FilteredModel channels = ((SportsModule) module)
				.getFilteredModel(filter);

		Log.debug(TAG, "Create ChannelsPanel");
		channelsPanelMgr = new ChannelsPanelMgr(inflater.getContext(), channels);
		channelsLayout.addView(channelsPanelMgr);

		Log.debug(TAG, "Sports Module View Created!");
	}

	@Override
	public void onIconClick() {
	}

	@Override
	public void onModuleClick() {
	}

	public ViewGroup getCenterLayout() {
		return centerLayout;
	}

	public ViewGroup getChannelsLayout() {
		return channelsLayout;
	}

	public ChannelsPanelMgr getChannelsPanelMgr() {
		return this.channelsPanelMgr;
	}

	@Override
	protected void refresh() {
		Log.debug(TAG, "refresh - top");

		// Get rid of the old panel
		int count = centerLayout.getChildCount();
		// Removing from the last index down keeps the remaining indexes valid while children are
		// taken out.
		for (int i = count - 1; i >= 0; i--) {
			View v = centerLayout.getChildAt(i);
			if (v instanceof RefreshableView) {
				RefreshableView rView = (RefreshableView) v;
				// Unregistering the listener stops the model from calling back into a view that is
				// no longer attached.
				rView.getModel().removeListener(rView);
			}

			// TODO: figure out if we need to do anything with UI components
			centerLayout.removeViewAt(i);
		}

		// Hint to garbage collector
		System.gc();

		SportsModule module = (SportsModule) mModule;

		SportsDataModel sportsDM = (SportsDataModel) module.getDataModel();

		FrameLayout layout;
		switch (module.getMode()) {
			case SCORES : {
				// Score Filter
				ScoreFilter scoreFilter = new ScoreFilter(module.getChannel(), 0);
				// Storing this as the default filter also makes it the one SportsModule binds the
				// score updateable to on its next generateDashboardView call.
				sportsDM.getScoresDM().setDefaultFilter(scoreFilter);

				FilteredModel<Score> sModel = (FilteredModel<Score>) module.getFilteredModel(scoreFilter);
				layout = new ScoresPanelMgr(getContext(), sModel);
				break;
			}
			case NEWS : {
				// News Filter
				ArticleFilter newsFilter = new ArticleFilter(module.getChannel(), 0);
				sportsDM.getNewsDM().setDefaultFilter(newsFilter);

				FilteredModel<Article> nModel = (FilteredModel<Article>) module.getFilteredModel(newsFilter);
				layout = new NewsPanelMgr(getContext(), nModel);
				break;
			}
			default : {
				layout = new BusyPanel(getContext(), R.string.L_sports_retrieving);
				break;
			}
		}

		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		centerLayout.addView(layout, flParams);
	}
}
