/*
 * Holds the sports module's state: the current mode, a scores sub-model, a news sub-model and a
 * set of channel lists keyed by filter. The all-channels filter made in the constructor keys the
 * master list. Every other channel model is derived from the master through updateModel and
 * getChannelList, so setChannels refills the master first and then rebuilds and notifies each
 * derived model. Score and article filters are passed on to the two sub-models rather than stored
 * here. The active channel is not a field: it is the record in the master list whose active flag
 * is set, kept by setChannel and found by getChannel.
 */
package com.evtelor.spark.modules.sports;

import com.evtelor.spark.DataModel;
import com.evtelor.spark.modules.sports.model.ArticleFilter;
import com.evtelor.spark.modules.sports.model.ChannelFilter;
import com.evtelor.spark.modules.sports.model.Filter;
import com.evtelor.spark.modules.sports.model.FilteredModel;
import com.evtelor.spark.modules.sports.model.ScoreFilter;
import com.evtelor.spark.util.Log;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SportsDataModel extends DataModel {
	private static final String TAG = SportsDataModel.class.getSimpleName();

	/**
	 * Defaults to SCORES, so a new model starts on scores before any setMode call.
	 */
	private Modes mode = Modes.SCORES;

	private ScoresDataModel scoresDM = new ScoresDataModel();
	private NewsDataModel newsDM = new NewsDataModel();

	/**
	 * Set once in the constructor and used as the key of the master list in channelMap, so lookups
	 * by it depend on ChannelFilter's equals and hashCode.
	 */
	private ChannelFilter allChannelsFilter;
	// Maps each channel filter to its model; the all-channels model is the
	// master list.
	private Map<Filter<ChannelRecord>, FilteredModel<ChannelRecord>> channelMap = new Hashtable<Filter<ChannelRecord>, FilteredModel<ChannelRecord>>();

	public enum Modes {
		NEWS, SCORES,
	}

	public SportsDataModel() {
		super();

		setAllChannelsFilter(new ChannelFilter(
				ChannelFilter.ChannelFilterType.ALL));
		// The master model is registered with an empty Vector so that getChannel, setChannel and
		// getMasterChannelList can fetch it before any channel list arrives.
		channelMap.put(getAllChannelsFilter(),
				new FilteredModel<ChannelRecord>(getAllChannelsFilter(),
						new Vector<ChannelRecord>()));
	}

	public void setMode(Modes newMode) {
		this.mode = newMode;
		this.notifyModelListeners();
	}

	/**
	 * Makes newChannel the active record in the master list, appending it if the list does not
	 * already contain an equal record. A null argument leaves the list unchanged, but listeners
	 * are still notified.
	 */
	public void setChannel(ChannelRecord newChannel) {
		List<ChannelRecord> channels = channelMap.get(getAllChannelsFilter())
				.getRecords();

		// Deactivate any active channels
		if (newChannel != null) {
			// Clearing every flag first means this call leaves at most one record in the list
			// active, which getChannel relies on when it returns the first active one.
			for (ChannelRecord record : channels) {
				record.setActiveChannel(false);
			}

			// if the channel is not on the list, add it
			if (!channels.contains(newChannel)) {
				channels.add(newChannel);
			}

			// Set the channel as active
			newChannel.setActiveChannel(true);
		}

		this.notifyModelListeners();
	}

	/*
	 * Update channel list, such as can happen when a new list is "fetched"
	 */
	public void setChannels(List<ChannelRecord> newList) {
		FilteredModel<ChannelRecord> model = getChannels(getAllChannelsFilter());
		// Refilling the existing master model in place keeps the same FilteredModel object that
		// views and updateables already hold; the else branch only runs if no master model is
		// registered.
		if (model != null) {
			model.clear();
			model.addAll(newList);
		} else {
			Filter<ChannelRecord> filter = getAllChannelsFilter();
			FilteredModel<ChannelRecord> newModel = new FilteredModel<ChannelRecord>(
					filter, new Vector<ChannelRecord>(newList));
			channelMap.put(filter, newModel);
		}

		// Notify all listeners of channel list update
		Iterator<FilteredModel<ChannelRecord>> models = channelMap.values()
				.iterator();
		// Walks every registered model, master included. Derived models are rebuilt from the
		// refreshed master and notified only when updateModel returns true, while the master is
		// always notified. Each notification is wrapped so a failing listener is logged and the
		// loop still reaches the remaining models.
		for (;;) {
			if (!models.hasNext()) {
				break;
			}

			FilteredModel<ChannelRecord> m = models.next();
			Filter<ChannelRecord> f = m.getFilter();
			// A model without a filter cannot be rebuilt or matched against the master key, so it
			// is skipped without notice.
			if (f == null) {
				continue;
			}
			if (!f.equals(getAllChannelsFilter())) {
				boolean done = updateModel(m);
				if (done) {
					try {
						// Notify modelListeners
						m.notifyModelListeners();
					} catch (Exception e) {
						Log.error(TAG, "Error notifying model listeners", e);
					}
				}
			} else {
				try {
					m.notifyModelListeners();
				} catch (Exception e) {
					Log.error(TAG,
							"Error notifying all channels model listeners", e);
				}
			}
		}
	}

	public Modes getMode() {
		return this.mode;
	}

	public ChannelFilter getAllChannelsFilter() {
		return allChannelsFilter;
	}

	private void setAllChannelsFilter(ChannelFilter allChannelsFilter) {
		this.allChannelsFilter = allChannelsFilter;
	}

	/**
	 * Scans the master list in order and returns the first record flagged active, or null when
	 * none is, as before any channel list arrives.
	 */
	public ChannelRecord getChannel() {
		ChannelRecord channel = null;
		List<ChannelRecord> channels = channelMap.get(getAllChannelsFilter())
				.getRecords();

		boolean found = false;
		for (int i = 0; i < channels.size() && !found; i++) {
			ChannelRecord tmp = channels.get(i);
			found = tmp.isActiveChannel();
			if (found) {
				channel = tmp;
			}
		}

		return channel;
	}

	/*
	 * Get a read-only list of ALL channels.
	 */
	public List<ChannelRecord> getMasterChannelList() {
		List<ChannelRecord> channels = channelMap.get(getAllChannelsFilter())
				.getRecords();
		// The wrapper is a view: callers cannot change the list through it, but later changes to
		// the underlying list show through.
		return Collections.unmodifiableList(channels);
	}

	/**
	 * Resolves a filter by its class: channel models come from channelMap, score and article
	 * models from the matching sub-model. A null filter, or a filter of any other class, returns
	 * null, the latter with a warning.
	 */
	public FilteredModel<?> getFilteredModel(Filter<?> filter) {
		FilteredModel<?> model = null;

		if (filter != null) {
			if (filter instanceof ChannelFilter) {
				FilteredModel<ChannelRecord> cModel;
				if (channelMap.containsKey(filter)) {
					cModel = channelMap.get(filter);
				} else {
					// A channel filter seen for the first time gets a new model filled from the
					// master list and cached, so later calls with an equal filter return the same
					// object and setChannels keeps it current.
					cModel = new FilteredModel<ChannelRecord>((ChannelFilter) filter, new Vector<ChannelRecord>());
					updateModel(cModel);
					// TODO: lists need to be maintained automatically --> see
					// comment
					// in the getChannels method.
					channelMap.put((ChannelFilter) filter, cModel);
				}
				model = cModel;
			} else if (filter instanceof ScoreFilter) {
				FilteredModel<Score> sModel = scoresDM
						.getFilteredRecords((Filter<Score>) filter);
				model = sModel;
			} else if (filter instanceof ArticleFilter) {
				FilteredModel<Article> nModel = newsDM
						.getFilteredRecords((Filter<Article>) filter);
				model = nModel;
			} else {
				Log.warn(TAG,
						"Unknown FilterType - " + filter.getFilterType()
								.toString());
			}
		}

		return model;
	}

	private FilteredModel<ChannelRecord> getChannels(ChannelFilter filter) {
		FilteredModel<ChannelRecord> retval = null;

		if ((filter != null) && (channelMap != null)) {
			retval = channelMap.get(filter);
		}

		// TODO: need to create different filters that return lists and
		// don't contain duplicate entries.
		// You can do this by having updateModel functions for the different
		// models. Failing that you can
		// do it by ensuring items that are returned from the model are
		// immutable.
		return retval;
	}

	/**
	 * Builds the record list for a channel filter from the master model. ALL returns the master's
	 * records; PREFERRED copies the preferred ones into a new Vector in master order, e.g. a
	 * master of A (preferred), B, C (preferred) gives A, C; any other type returns null.
	 */
	private List<ChannelRecord> getChannelList(ChannelFilter filter) {
		FilteredModel<ChannelRecord> model = getChannels(getAllChannelsFilter());
		List<ChannelRecord> retval = null;

		filter.getChannelFilterType();
		switch (filter.getChannelFilterType()) {
			case ALL :
				retval = model.getRecords();
				break;

			case PREFERRED :
				retval = new Vector<ChannelRecord>();
				List<ChannelRecord> all = model.getRecords();
				if (!all.isEmpty()) {
					int count = all.size();
					for (int i = 0; i < count; i++) {
						ChannelRecord tmp = all.get(i);
						if (tmp.isPreferred()) {
							retval.add(tmp);
						}
					}
				}
				break;

			default :
				break;
		}

		return retval;
	}

	/**
	 * Refills a derived model and returns the result of its addAll, which setChannels uses to
	 * decide whether to notify. Only CHANNEL filters are rebuilt; CONTENT does nothing and other
	 * types are logged, both returning false.
	 */
	private boolean updateModel(FilteredModel<?> model) {
		boolean retval = false;

		switch (model.getFilter().getFilterType()) {
			case CHANNEL : {
				ChannelFilter f = (ChannelFilter) model.getFilter();
				FilteredModel<ChannelRecord> m = (FilteredModel<ChannelRecord>) model;
				// Clearing first makes the model match the current filtered list instead of piling
				// up entries from earlier rebuilds.
				m.clear();
				retval = m.addAll(getChannelList(f));
				break;
			}
			case CONTENT : {
				break;
			}
			default :
				Log.error(
						TAG,
						"Unknown filter type: "
								+ model.getFilter().getFilterType());
				break;
		}

		return retval;
	}

	public ScoresDataModel getScoresDM() {
		return this.scoresDM;
	}

	public NewsDataModel getNewsDM() {
		return this.newsDM;
	}

	/**
	 * Score and article lists are stored by the sub-models, which also answer the filtered
	 * requests for them in getFilteredModel.
	 */
	public void setScores(List<Score> scores) {
		scoresDM.setRecords(scores);
	}

	public void setArticles(List<Article> news) {
		newsDM.setRecords(news);
	}

	@Override
	public DataModel clone() {
		return null;
	}

	@Override
	public boolean loadFromCache() {
		return false;
	}

	@Override
	public boolean saveToCache() {
		return false;
	}

}
