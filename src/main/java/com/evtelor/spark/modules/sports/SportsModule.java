/*
 * Single shared entry point for the sports feature, owning one SportsDataModel and forwarding
 * mode, channel and filter requests to it. generateDashboardView builds the shared view on its
 * first call and schedules the delayed data load. On every call it binds three updateables to the
 * update service, against the master channel model and the default score and news models. Calls
 * need a thread with an Android Looper, because loadDataFromCache creates a Handler on the calling
 * thread.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.modules.sports.model.ChannelFilter;
import com.evtelor.spark.modules.sports.model.Filter;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.util.Log;

import java.util.Vector;

public class SportsModule extends com.evtelor.spark.Module {

	private static final String TAG = SportsModule.class.getSimpleName();

	/**
	 * Created lazily by getInstance; the constructor is private, so that method is the only way to
	 * obtain an instance.
	 */
	private static volatile SportsModule instance = null;

	/**
	 * Static, so one view is shared and reused by every generateDashboardView call for the life of
	 * the class.
	 */
	private static SportsModuleView sportsModuleView;

	// Updateables
	private ChannelsUpdateable channelsUpdateable;
	private ScoresUpdateable scoresUpdateable;
	private NewsUpdateable newsUpdateable;

	private SportsModule() {
		super();

		mDataModel = new SportsDataModel();
	}

	/**
	 * Loads placeholder channels and scores into the data model after a delay.
	 */
	public void loadDataFromCache() {
		// new Handler() binds to the calling thread's Looper, so the Runnable below runs on that
		// thread 10000 ms after this call, not at once.
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				Vector<ChannelRecord> channels = new Vector<ChannelRecord>();
				channels.add(
					new ChannelRecord("live", "Live", "icn_spark", "icn_dd_live", null, null, false, true, true, null));
				channels.add(
					new ChannelRecord("mlb", "MLB", "icn_spark", "icn_dd_bsebll", null, null, false, true, false,
						TwoPlayerView.class.getName()));
				channels.add(
					new ChannelRecord("nfl", "NFL", "icn_spark", "icn_dd_football", null, null, false, true, false,
						TwoPlayerView.class.getName()));
				channels.add(
					new ChannelRecord("nba", "NBA", "icn_spark", "icn_dd_bsebll", null, null, false, true, false,
						TwoPlayer3DigitView.class.getName()));
				channels.add(
					new ChannelRecord("nhl", "NHL", "icn_spark", "icn_dd_hcky", null, null, false, true, false,
						TwoPlayerView.class.getName()));
				channels.add(
					new ChannelRecord("ncaabb", "NCAA", "icn_spark", "icn_dd_bsktbll", null, null, false, true, false,
						TwoPlayer3DigitView.class.getName()));
				channels.add(
					new ChannelRecord("ncaafb", "NCAA", "icn_spark", "icn_dd_football", null, null, false, true, false,
						TwoPlayerView.class.getName()));

				// List order matters: createFakeScores takes the records at indexes 1 and 2, here
				// mlb and nfl.
				channels.add(new ChannelRecord("foo", "foo", null, null, null, null, false, true, false, null));
				channels.add(new ChannelRecord("bar", "bar", null, null, null, null, false, false, false, null));
				channels.add(new ChannelRecord("blah", "blah", null, null, null, null, false, true, false, null));
				channels.add(new ChannelRecord("blap", "blap", null, null, null, null, false, false, false, null));
				channels.add(new ChannelRecord("blorp", "blorp", null, "icn_dd_hcky", null, null, false, true, false, null));

				SportsDataModel spDM = (SportsDataModel) mDataModel;
				// setChannels refills the master list in place and rebuilds derived channel models
				// before the scores are set.
				spDM.setChannels(channels);

				Vector<Score> scores = createFakeScores(channels);
				((SportsDataModel) mDataModel).setScores(scores);
			}
		};
		h.postDelayed(r, 10000);
	}

	public synchronized static SportsModule getInstance() {
		// The method is synchronized, so two threads cannot both see null and build separate
		// instances.
		if (instance == null) {
			instance = new SportsModule();
		}
		return instance;
	}

	@Override
	protected View generateDashboardView(LayoutInflater inflater) {
		Log.debug(TAG, "generateDashboardView: top");

		Context context = inflater.getContext();

		// Create the layout if required
		if (SportsModule.sportsModuleView == null) {
			// Only the first call creates the view and starts the delayed load; later calls reuse
			// both the view and the data already loaded.
			SportsModule.sportsModuleView = new SportsModuleView(context, this);

			// Create and load the data model from cache
			loadDataFromCache();
		}

		// Create updateables, unbinding those of an earlier call that they replace
		if (channelsUpdateable != null) {
			// The three fields are assigned together below and nowhere else, so checking one is
			// enough to know all three are set.
			channelsUpdateable.unbindFromUpdateService();
			scoresUpdateable.unbindFromUpdateService();
			newsUpdateable.unbindFromUpdateService();
		}
		SportsDataModel sportsDM = (SportsDataModel) mDataModel;
		ChannelFilter fChannel = sportsDM.getAllChannelsFilter();
		// The all-channels filter returns the cached master model, so the channel updateable works
		// on the same list the view's channel panel shows.
		FilteredModel<?> model = sportsDM.getFilteredModel(fChannel);
		channelsUpdateable = new ChannelsUpdateable(context, (FilteredModel<ChannelRecord>) model);
		channelsUpdateable.bindToUpdateService(context);

		// getDefaultFilter returns whatever SportsModuleView.refresh last set, so later calls
		// follow the channel and mode shown then.
		Filter<Score> fScore = sportsDM.getScoresDM().getDefaultFilter();
		scoresUpdateable = new ScoresUpdateable(context, sportsDM.getScoresDM().getFilteredRecords(fScore));
		scoresUpdateable.bindToUpdateService(context);

		Filter<Article> fNews = sportsDM.getNewsDM().getDefaultFilter();
		newsUpdateable = new NewsUpdateable(context, sportsDM.getNewsDM().getFilteredRecords(fNews));
		newsUpdateable.bindToUpdateService(context);

		return SportsModule.sportsModuleView;
	}

	public SportsDataModel.Modes getMode() {
		return ((SportsDataModel) mDataModel).getMode();
	}

	/**
	 * SportsDataModel.setMode already notifies its listeners; passing true sends a second
	 * notification from here.
	 */
	public void setMode(SportsDataModel.Modes newMode, boolean notifyListeners) {
		((SportsDataModel) mDataModel).setMode(newMode);
		if (notifyListeners) {
			mDataModel.notifyModelListeners();
		}
	}

	public ChannelRecord getChannel() {
		return ((SportsDataModel) mDataModel).getChannel();
	}

	/**
	 * Sets the selected channel and makes sure we're in score modes
	 * 
	 */
	public void setChannel(ChannelRecord newChannel) {
		// Change Mode
		setMode(SportsDataModel.Modes.SCORES, false);

		// The mode change passes false, but the data model's setMode and setChannel still notify
		// their listeners, so the view hears about both changes.
		setChannel(newChannel, false);
	}

	/**
	 * Sets the selected channel without changing the mode
	 * 
	 */
	public void setChannel(ChannelRecord newChannel, boolean ignoreMode) {
		// Change channel
		((SportsDataModel) mDataModel).setChannel(newChannel);

		// Notify listeners
		this.mDataModel.notifyModelListeners();
	}

	public void setChannelList(Vector<ChannelRecord> newList) {
		((SportsDataModel) mDataModel).setChannels(newList);

		// Notify listeners
		this.mDataModel.notifyModelListeners();
	}

	public FilteredModel<?> getFilteredModel(Filter<?> filter) {
		// The filter must be non-null: this log line dereferences it before the data model's own
		// null check is reached.
		Log.debug(TAG, "getFilteredModel called with filter=" + filter.toString());
		FilteredModel<?> model = ((SportsDataModel) mDataModel).getFilteredModel(filter);

		return model;
	}

	/**
	 * Builds nine scores from four parallel arrays read at the same index, so all four must stay
	 * the same length. The first six go to channels.get(1) and the last three to channels.get(2),
	 * so the list needs at least three records.
	 */
	private Vector<Score> createFakeScores(Vector<ChannelRecord> channels) {
		Vector<Score> scores = new Vector<Score>();

		String[][] allPlayers = { { "Orioles", "Diamondbacks" }, { "Red Sox", "Braves" }, { "White Sox", "Cubs" },
				{ "Indians", "Reds" }, { "Tigers", "Rockies" }, { "Royals", "Marlins" }, { "Bears", "Lions" },
				{ "Packers", "Vikings" }, { "Falcons", "Panthers" } };

		String[][] allScores = { { "1", "3" }, { "5", "7" }, { "11", "13" }, { "17", "19" }, { "23", "29" },
				{ "31", "37" }, { "7", "21" }, { "14", "0" }, { "7", "14" } };

		Score.ScoreType[] allTypes = { Score.ScoreType.FINAL, Score.ScoreType.INPROGRESS, Score.ScoreType.SCHEDULED,
				Score.ScoreType.SCHEDULED, Score.ScoreType.INPROGRESS, Score.ScoreType.FINAL,
				Score.ScoreType.INPROGRESS, Score.ScoreType.SCHEDULED, Score.ScoreType.SCHEDULED };

		ChannelRecord[] allChannels = { channels.get(1), channels.get(1), channels.get(1), channels.get(1),
				channels.get(1), channels.get(1), channels.get(2), channels.get(2), channels.get(2) };

		for (int i = 0; i < allPlayers.length; i++) {
			// For i = 6 this pairs Bears and Lions with 7 and 21, INPROGRESS and channels.get(2).
			scores.add(new Score(allPlayers[i], allScores[i], allTypes[i], allChannels[i], 0));
		}

		return scores;
	}

}
