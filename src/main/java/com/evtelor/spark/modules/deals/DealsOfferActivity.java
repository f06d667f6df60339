/*
 * Shows an offer screen: a DealOfferGallery paged over the real deals, a SwipeIndicator kept in
 * step through onGalleryViewChange, and SMS, share and buy buttons. onCreate needs the "dealID"
 * extra; without it none of these views are wired. The button listeners read the gallery's
 * selected deal at click time. The SMS path keeps a ProgressDialog reached through the SMSCapable
 * methods and asks ContentManager to shorten the deal url. The reply goes to the
 * TinyURLContentUpdateListener that is registered with DealsModule between onStart and onStop. The
 * options menu and onActivityResult chain the country picker, then city adding, then finishing
 * this activity.
 */
package com.evtelor.spark.modules.deals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.ui.SocialSharingActivity;
import com.evtelor.spark.ui.SwipeIndicator;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DealsOfferActivity extends Activity implements View.OnClickListener, SMSCapable, DealOfferGallery.GalleryViewChangeListener {

	/**
	 * These request codes match requestCode in onActivityResult. DealsModuleView also uses
	 * REQUEST_PICK_COUNTRY for its icon.
	 */
	public static final int REQUEST_ADD_DEAL_CITY 	= 0;
	public static final int REQUEST_SHOW_DETAILS 	= 1;
	public static final int REQUEST_PICK_COUNTRY	= 2;
	public static final int REQUEST_SHARE_OFFER 	= 3;
	
	private static final String TAG = "Deals";
    /**
     * Set in onResume and read in onPause to measure the milliseconds the screen was in front.
     */
    private long timeStarted;	
	
    /**
     * The content path that ContentManager is asked for when the SMS button requests a shortened
     * url.
     */
    public static final String URI_SHORTEN_URL = "url/shorten";

	private static final int MENU_UPDATE_LOCATION = 0;
	
	private DealOfferGallery mDealOfferGallery;
	private TinyURLContentUpdateListener mTinyURLUpdateListener;
	private ProgressDialog mProgressDialog;
    private ImageButton mSMSActionButton;
    private ImageButton mSocialActionButton;
    private FrameLayout mSocialActionButtonFrameLayout;

	private SwipeIndicator mSegmentIndicator;		

	private Button mBuyButton;
	private String mDealID;
	
	/*
	 * View event callbacks
	 */
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.deals_details_layout);
	
		// Check to see if a dealID was passed in.
		Intent intent = getIntent();
		try {			
			mDealID = intent.getStringExtra("dealID");	

			if (mDealID == null) {
				Log.error(TAG, "Missing request intent extra 'dealID' ");
			} else {

				mSegmentIndicator = (SwipeIndicator)findViewById(R.id.dealOfferSegmentIndicator);
				
				mDealOfferGallery = (DealOfferGallery)findViewById(R.id.dealOfferGallery);
				mDealOfferGallery.setAdapter();	
				mDealOfferGallery.addListener(this);
				
			    mSocialActionButtonFrameLayout = (FrameLayout)(findViewById(R.id.SocialSharingLayout));
			    mSocialActionButton = (ImageButton)(findViewById(R.id.DealsSocialActionButton));
			    setupSocialActionButton();
			    
			    mSMSActionButton = (ImageButton)(findViewById(R.id.DealsSMSActionButton));
			    mSMSActionButton.setOnClickListener(new OnSMSButtonClick(mDealOfferGallery, this));
			    
				mBuyButton = (Button)(findViewById(R.id.DealsBuyButton));
				mBuyButton.setOnClickListener(new OnBuyButtonClick(mDealOfferGallery));

				DealModel model = (DealModel)DealsModule.getInstance().getDataModel();			
				// There is one segment per real deal. getRealDealPosition returns a negative value
				// when the id is not found, and the gallery then keeps its default selection.
				mSegmentIndicator.setNumSegments(model.getNumberOfRealDeals());				
				int pos = model.getRealDealPosition(mDealID);
				Log.debug(TAG, "onCreate() setting gallery selection to " + pos);
				if (pos >= 0) {
					mDealOfferGallery.setSelection(pos);
					mSegmentIndicator.setCurrentSegment(pos);
				}
				// Set after the initial selection, so later gallery transitions run with zero
				// animation duration.
				mDealOfferGallery.setAnimationDuration(0);
			}
		} catch (Throwable t) {
			// Any failure, including a layout view of the wrong type, is logged and leaves the
			// screen partly wired.
			Log.error(TAG, "error creating DealsOfferActivity ", t);
		}
    }

	@Override
	public void onGalleryViewChange(int position, View view) {
		// The gallery position is used directly as the segment index, the same numbering that
		// onCreate used for the initial selection.
		mSegmentIndicator.setCurrentSegment(position);
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	
    	// Authentication can change while the activity is hidden, so the share button is
    	// re-evaluated on every resume. Without a deal id onCreate looked up no button.
    	if (mDealID != null) {
    		setupSocialActionButton();
    	}
    	
        timeStarted = System.currentTimeMillis();    
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // For example, resuming at 1000 ms and pausing at 4500 ms records "3500".
        long timeSpent = System.currentTimeMillis() - timeStarted;
        AnalyticManager.getInstance().record("deals", "timespent", Long.toString(timeSpent), true);
    }
       
    public void setupSocialActionButton() {
        
        // The frame is hidden when neither social service is authenticated. INVISIBLE keeps its
        // layout space, and a new share listener is attached each time the frame is shown.
        if (!(FacebookAPI.getInstance().isAuthenticated() || TwitterAPI.getInstance().isAuthenticated())) {
        	mSocialActionButtonFrameLayout.setVisibility(View.INVISIBLE);
        } else {
        	mSocialActionButton.setOnClickListener(new OnShareButtonClick(mDealOfferGallery, this));
        	mSocialActionButtonFrameLayout.setVisibility(View.VISIBLE);         	
        }            
    }
    
	/**
	 * Returns "" unless startAt and endAt are both non-empty. endAt goes through Integer.parseInt,
	 * and a NumberFormatException from non-numeric text reaches the caller. A non-empty formatted
	 * time gets the "left" string appended; otherwise the "buy" string is returned.
	 */
	public static String getDealTimeLeftString(DealModel.Deal deal, Context context) {
		String displayString = "";

		if ((deal.startAt != null && deal.endAt != null) &&
			(deal.startAt.length() > 0 && deal.endAt.length() > 0)) {
			
			int endAt = (deal.endAt != null ? Integer.parseInt(deal.endAt) : 0);
			String timeLeftString = TimeLeft.getTimeLeftFormatted(endAt, 
					context.getResources().getString(R.string.L_deals_d), 
					context.getResources().getString(R.string.L_deals_h),
					context.getResources().getString(R.string.L_deals_m));
			if (timeLeftString != null && timeLeftString.length() > 0) { 
				displayString = timeLeftString + context.getResources().getString(R.string.L_deals_left);
			} else {
				displayString = context.getResources().getString(R.string.L_deals_buy);	 
			}		
		}		
		return displayString;
	}
	    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Only RESULT_OK results act. A picked country launches the add-city screen, a successful
		// add-city closes this activity, and other codes such as REQUEST_SHARE_OFFER fall through.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQUEST_ADD_DEAL_CITY:
				finish();
				break;
			case REQUEST_PICK_COUNTRY:
				Intent menuActivity = new Intent(Intent.ACTION_PICK);
				menuActivity.setClass(this, DealsAddCityActivity.class);
				startActivityForResult(menuActivity, REQUEST_ADD_DEAL_CITY);
				break;
			}
		}
			
	}
	
	
	@Override
	public void onClick(View v) {
        Vibrator vibrator = (Vibrator)v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(25);		
		
        
		// Expects v to be an ImageButton tagged with a Deal. The details screen opens only when
		// the deal's id is non-empty, and receives it under "id".
		ImageButton button = (ImageButton)v;	
		DealModel.Deal deal = (DealModel.Deal)button.getTag();
		if (deal != null) {
			Intent menuActivity = new Intent(Intent.ACTION_VIEW);
			if (deal.id != null && deal.id.length() > 0) {
				menuActivity.putExtra("id", deal.id);
				menuActivity.setClass(this, DealsOfferDetailActivity.class);
				startActivityForResult(menuActivity, REQUEST_SHOW_DETAILS);
				AnalyticManager.getInstance().record("deals", "detailclicked", "1", true);
			}
		}
	}	
	
	protected final void setTextSafely(TextView textView, CharSequence name) {
		if(name != null) { // safe-up null
			textView.setText(name);
		} else {
			textView.setText("");
		}
	}

	/*
	 * Menu etc...
	 */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_UPDATE_LOCATION, 0, getString(R.string.L_deals_Update_City));
        return true;
    }		

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent menuActivity = new Intent();

		// Unknown item ids fall through, but the method still returns true.
		switch (item.getItemId()) {

			case MENU_UPDATE_LOCATION:
				menuActivity.setAction(Intent.ACTION_PICK);
				menuActivity.setClass(this, DealsPickCountryActivity.class);
				startActivityForResult(menuActivity, REQUEST_PICK_COUNTRY);
				break;
		}
    	return true;
    }

   @Override
   public void onStart() {
	   super.onStart();

	   // A new listener is created on every start and unregistered in onStop.
	   // getTinyURLUpdateListener hands the SMS handler whichever listener is current when it is
	   // clicked.
	   mTinyURLUpdateListener = new TinyURLContentUpdateListener(this);
	   DealsModule.getInstance().registerContentUpdateListener(mTinyURLUpdateListener);
   }

   @Override
   public void onStop() {
	   DealsModule.getInstance().unRegisterContentUpdateListener(this.mTinyURLUpdateListener);
	   super.onStop();
   }
   
   /**
    * Has two modes: a fixed deal, or a gallery whose selected item is read on each click and
    * cleared after the request so that the next click reads it again.
    */
   public static class OnSMSButtonClick implements View.OnClickListener {
	   
	    private SMSCapable mSMSCapable;
	    private DealModel.Deal mDeal;
	    private DealOfferGallery mGallery;
	    
	    public OnSMSButtonClick(DealModel.Deal deal, SMSCapable smsCapable) {
	    	mGallery = null; 
	    	mDeal = deal;
	    	mSMSCapable = smsCapable;
	    }
	    
	    public OnSMSButtonClick(DealOfferGallery gallery, SMSCapable smsCapable) {
	    	mGallery = gallery;
	    	mDeal = null;
	    	mSMSCapable = smsCapable;
	    }
	    
	    @Override
	    public void onClick(View v) {
	    	try {	    	
		        // Make taps give haptic feedback
		        Vibrator vibrator = (Vibrator)v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		        vibrator.vibrate(25);	    		
		        
	    		Log.debug(TAG, "clicked sms button");
		    	// Trigger URL shortening request.				
	    		Context context = v.getContext();
				Map<String, Object> requestParameters = new HashMap<String, Object>();
				
				if (mDeal == null && mGallery != null) {
					mDeal = (DealModel.Deal)(mGallery.getSelectedItem());
				}
				
				// With no selected deal, reading url throws, the catch below logs it, and no
				// dialog appears.
				requestParameters.put("url", mDeal.url);
	
				// A new dialog is created on every click and stored through setProgressDialog, so
				// getProgressDialog on the SMSCapable returns the latest one.
				mSMSCapable.setProgressDialog(new ProgressDialog(v.getContext()));
	
				mSMSCapable.getProgressDialog().setTitle(context.getString(R.string.L_deals_Requesting_Tiny_URL));
				mSMSCapable.getProgressDialog().setIndeterminate(true);
				mSMSCapable.getProgressDialog().setMessage(context.getString(R.string.L_deals_Awaiting_Tiny_URL));
				mSMSCapable.getProgressDialog().show();
	
				// The request is sent after the dialog is shown. If onStart has not run, the
				// listener passed here is null.
				ContentManager.getInstance().getContent(mSMSCapable.getTinyURLUpdateListener(), URI_SHORTEN_URL, requestParameters);
				if (mGallery != null) {
					mDeal = null;
				}
	    	} catch (Throwable t) {
	            Log.error(TAG, t);	    		
	    	}	    	
	    }
	};   
	
	/**
	 * Shares the same fixed-deal and gallery modes as the SMS handler. It checks the module's
	 * authentication flags rather than the API singletons that setupSocialActionButton uses, and
	 * does nothing when both flags are false.
	 */
	public static class OnShareButtonClick implements View.OnClickListener {
	    private Activity mActivity;
	    private DealModel.Deal mDeal;
	    private DealOfferGallery mGallery;
	    
	    public OnShareButtonClick(DealModel.Deal deal, Activity activity) {
	    	mDeal = deal;
	    	mActivity = activity;
	    	mGallery = null;
	    }
	    
	    public OnShareButtonClick(DealOfferGallery gallery, Activity activity) {
	    	mDeal = null;
	    	mActivity = activity;
	    	mGallery = gallery;
	    }
	    
	    @Override
	    public void onClick(View v) {
	    	try {
		        // Make taps give haptic feedback
		        Vibrator vibrator = (Vibrator)v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		        vibrator.vibrate(25);  
		        
		        if (DealsModule.getInstance().mIsFacebookAuthenticated.get() 
		        		|| DealsModule.getInstance().mIsTwitterAuthenticated.get()) {	
		        	
		        	if (mDeal == null && mGallery != null) {
		        		mDeal = (DealModel.Deal)(mGallery.getSelectedItem());
		        	}
					Log.debug(TAG, "DealsOfferActivity share button clicked for deal " + 
							(mDeal != null ? mDeal.id : "null deal"));
				
			    	Intent editTextActivity = new Intent(Intent.ACTION_EDIT);
			    	editTextActivity.putExtra("title", mDeal.title);
			    	editTextActivity.putExtra("url", mDeal.url);
		    		editTextActivity.setClass(v.getContext(), SocialSharingActivity.class);
		    		// The sharing screen is started for result with REQUEST_SHARE_OFFER, and
		    		// onActivityResult here takes no action for that code.
		    		mActivity.startActivityForResult(editTextActivity, REQUEST_SHARE_OFFER);
		    		AnalyticManager.getInstance().record("deals", "socialshare", "1", true);
		    		if (mGallery != null) {
						mDeal = null;
					}
		        }		    
	    	} catch (Throwable t) {
	            Log.error(TAG, t);	    		
	    	}
	    }
		
	};


	/**
	 * Opens the deal's url in a browser. It has the same fixed-deal and gallery modes, with the
	 * gallery deal cleared after each click.
	 */
	public static class OnBuyButtonClick implements View.OnClickListener {		
		DealModel.Deal mDeal;
		DealOfferGallery mGallery;
		
		public OnBuyButtonClick(DealModel.Deal deal) {
			mDeal = deal;
			mGallery = null;
		}
		
		public OnBuyButtonClick(DealOfferGallery gallery) {
			mDeal = null;
			mGallery = gallery;
		}
		
		@Override
		public void onClick(View v) {
			try {
				// Make taps give haptic feedback
				Vibrator vibrator = (Vibrator)v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(25);

				if (mDeal == null && mGallery != null) {
					mDeal = (DealModel.Deal)(mGallery.getSelectedItem());
				}
				
				// With a null or empty url no browser opens, but the gallery deal is still cleared
				// below.
				if (mDeal.url != null && mDeal.url.length() > 0) {
					Log.debug(TAG, "Launching browser for Groupon deal: " + mDeal.url);
					
					Intent menuActivity = new Intent(Intent.ACTION_VIEW);
        			menuActivity.setData(Uri.parse(mDeal.url));						
        			v.getContext().startActivity(menuActivity);
					
			        AnalyticManager.getInstance().record("deals", "buyclicked", mDeal.url, false);
					}
				if (mGallery != null) {
					mDeal = null;
				}
			} catch (Throwable t) {
	            Log.error(TAG, "Buy button failure", t);	    		
			}
		}
	};	
	
	/**
	 * This getter and the three members below implement SMSCapable for OnSMSButtonClick, exposing
	 * this activity, its current dialog and its update listener.
	 */
	@Override
    public Activity getActivity() {
    	return this;
    }
	
	@Override
	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	@Override
	public TinyURLContentUpdateListener getTinyURLUpdateListener() {
		return mTinyURLUpdateListener;
	}

	@Override
	public void setProgressDialog(ProgressDialog dialog) {
		mProgressDialog = dialog;
	}		
}
