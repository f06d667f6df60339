/*
 * Ties the deals feature into the dashboard as a module: a single lazily created instance owns the
 * deal data model, builds the dashboard view, and relays model states, content replies and social
 * sign-in changes. Construction registers it with the data model and with the Facebook and Twitter
 * API singletons. Model states either fan back out to the model's listeners or start a fresh deals
 * update for a new location. Content update events go to a synchronized set of registered
 * listeners, and Facebook and Twitter authentication is mirrored in two atomic flags. Both the
 * scheduled update and building the view begin by requesting the current location.
 */
package com.evtelor.spark.modules.deals;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.DataModel;
import com.evtelor.spark.Module;
import com.evtelor.spark.os.ActivityResultListener;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class DealsModule extends Module implements DealModel.Listener, ActivityResultListener, PropertyChangeListener {
    public static final String TAG = "Deals";
    /**
     * 240 minutes is four hours, returned whatever network type is passed to getUpdateFrequency.
     */
    private static final int UPDATE_FREQUENCY_MINUTES = 240;
    private static DealsModule instance;
    private DealModel mDealsModel;
    private DealsModuleView mDealsModuleView;

    public AtomicBoolean mIsFacebookAuthenticated = new AtomicBoolean(false);
    public AtomicBoolean mIsTwitterAuthenticated = new AtomicBoolean(false);

    /**
     * Only three states are acted on: dealsloaded and imageloaded are passed on to the model's own
     * listeners, and newlocation starts a deals update. Any other state is only logged, and a null
     * state throws on equals.
     */
    public void onModelStateUpdated(DealModel model, String state) {
        Log.debug(TAG, "DealsModule::onModelStateUpdated() state = " + state);
        if (state.equals("dealsloaded") || state.equals("imageloaded")) {
            mDealsModel.notifyModelListeners();
        } else if (state.equals("newlocation")) {
            GrouponDealModel.getInstance().updateDeals();
        }
    }

    private DealsModule() {
        Log.debug(TAG, "DealsModule() constructor");
        mDealsModel = GrouponDealModel.getInstance();
        mDealsModel.addListener(this);
        FacebookAPI.getInstance().addListener(this);
        TwitterAPI.getInstance().addListener(this);
    }

    public DataModel getDataModel() {
        return mDealsModel;
    }

    /**
     * Synchronized so that threads racing on the first call all get the same instance.
     */
    public synchronized static DealsModule getInstance() {
        if (null == instance) {
            instance = new DealsModule();
        }

        return instance;
    }

    public void update() {
        super.update();
        Log.debug(TAG, "DealsModule update");
        ((GrouponDealModel) mDealsModel).requestCurrentLocation();
    }

    public int getUpdateFrequency(int networkType) {
        return UPDATE_FREQUENCY_MINUTES;
    }

    /**
     * Only a successful country pick is handled: it chains straight into DealsAddCityActivity,
     * proxied through the dashboard so its result returns to this module under
     * REQUEST_ADD_DEAL_CITY. That result, and any result that is not OK, matches no case and is
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case DealsOfferActivity.REQUEST_PICK_COUNTRY:
                final Intent addCityIntent = new Intent(Intent.ACTION_PICK);
                addCityIntent.setClass(Dashboard.getInstance(), DealsAddCityActivity.class);

                Dashboard.getInstance().proxyActivityForResult(addCityIntent, DealsOfferActivity.REQUEST_ADD_DEAL_CITY, this);
                break;
            }
        }
    }

    /**
     * When cached deals load, the view is refreshed with them at once; the location request is
     * sent whether or not the cache had anything.
     */
    protected View generateDashboardView(LayoutInflater inflater) {
        mDealsModuleView = new DealsModuleView(inflater.getContext(), this);
        
        if (DealModel.DealModelCache.getInstance().readFromCache(mDealsModel)) {
            Log.debug(TAG, "loaded cached deals for " + DealModel.getInstance().mMyLocation.div);
            mDealsModuleView.refresh();
        }
        ((GrouponDealModel) mDealsModel).requestCurrentLocation();

        return mDealsModuleView;
    }

    /**
     * add and remove lock the set itself, and registering the same listener twice keeps one entry.
     */
    private Set<ContentUpdateListener> contentListenersSet = Collections
        .synchronizedSet(new HashSet<ContentUpdateListener>());

    public void registerContentUpdateListener(ContentUpdateListener contentUpdateListener) {
        contentListenersSet.add(contentUpdateListener);
    }

    public void unRegisterContentUpdateListener(ContentUpdateListener contentUpdateListener) {
        contentListenersSet.remove(contentUpdateListener);
    }

    /**
     * Each listener gets every event, in HashSet order, which is not defined; a listener that
     * throws is logged and the rest are still called.
     */
    protected void notifyContentUpdateListeners(ContentUpdateEvent contentUpdateEvent) {
        Log.debug(TAG, "notifyContentUpdateListeners: " + contentUpdateEvent + " listners count="
                  + contentListenersSet.size());
        // Iterating a synchronizedSet needs a manual lock on the set; without it, a register or
        // unregister from another thread during the loop could throw
        // ConcurrentModificationException.
        synchronized (contentListenersSet) {
            for (ContentUpdateListener contentUpdateListener : contentListenersSet) {
                Log.debug(TAG, "notifyContentUpdateListeners:  event=" + contentUpdateEvent + " listener="
                          + contentUpdateListener);

                try {
                    contentUpdateListener.onContentUpdate(contentUpdateEvent);
                } catch (Throwable t) {
                    Log.error(TAG, "notifyContentUpdateListeners", t);
                }
            }
        }
    }

    /**
     * Overwrites both flags with the APIs' current state, whatever earlier property changes set
     * them to.
     */
    public void setSocialAuthentications() {
        mIsFacebookAuthenticated.set(FacebookAPI.getInstance().isAuthenticated());
        mIsTwitterAuthenticated.set(TwitterAPI.getInstance().isAuthenticated());
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource().equals(FacebookAPI.getInstance())) {
            if (event.getPropertyName().equals("authenticated")) {
                if (event.getOldValue().equals("unverified") && event.getNewValue().equals("verified")) {
                    getInstance().mIsFacebookAuthenticated.set(true);
                } else {
                    getInstance().mIsFacebookAuthenticated.set(false);
                }
            }
        } else if (event.getSource().equals(TwitterAPI.getInstance())) {
            if (event.getPropertyName().equals("authenticated")) {
                if (event.getOldValue().equals("unverified") && event.getNewValue().equals("verified")) {
                    getInstance().mIsTwitterAuthenticated.set(true);
                } else {
                    getInstance().mIsTwitterAuthenticated.set(false);
                }
            }
        }
    }
}
