/*
 * Shows one deal, picked by the "id" extra of the launching intent. onCreate finds that deal in
 * DealModel's shared deal list, fills the city, title, details and time-left texts, and wires the
 * buy, SMS and share buttons to handlers from DealsOfferActivity. The share frame is visible only
 * while FacebookAPI or TwitterAPI reports a signed-in user; this is checked in onCreate and again
 * on every resume. onResume and onPause bracket each visit so the time spent on screen is sent to
 * AnalyticManager. The SMSCapable methods hand the share handlers this activity, its progress
 * dialog slot and its TinyURL listener.
 */
package com.evtelor.spark.modules.deals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.social.FacebookAPI;
import com.evtelor.spark.social.TwitterAPI;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;

public class DealsOfferDetailActivity extends Activity
	implements SMSCapable
	{
	private static final String TAG = "Deals";

	private FrameLayout mSocialActionButtonFrameLayout;
	private ImageButton mSMSActionButton;

	private ImageButton mSocialButton;
	
	private Button mBuyNowButton;
	private TextView mCityTextView;
	private TextView mMoreAboutTextView;
	private TextView mTimeLeftTextView;
	private TextView mTitleTextView;
	private String mDealID;
	
	/**
	 * Starts null and is filled only by setProgressDialog, so getProgressDialog returns whatever
	 * was last set, or null.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Wall-clock milliseconds at the last onResume; onPause subtracts it to get the length of the
	 * visit.
	 */
	private long timeStarted;
	private TinyURLContentUpdateListener mTinyURLContentUpdateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.deals_offer_detail_layout);
		
		mBuyNowButton = (Button) findViewById(R.id.DealsBuyButton);
		mSocialActionButtonFrameLayout = (FrameLayout) findViewById(R.id.SocialSharingLayout);

		mSocialButton = (ImageButton) findViewById(R.id.DealsSocialActionButton);
		
		mCityTextView = (TextView) findViewById(R.id.CityTextView);
		mMoreAboutTextView = (TextView) findViewById(R.id.MoreAboutTextView);
		mTimeLeftTextView = (TextView) findViewById(R.id.TimeLeftTextView);
		mTitleTextView = (TextView) findViewById(R.id.TitleTextView);

		mSMSActionButton = (ImageButton) findViewById(R.id.DealsSMSActionButton);

		// Created before the id check, so getTinyURLUpdateListener returns a listener even when no
		// deal is shown.
		mTinyURLContentUpdateListener = new TinyURLContentUpdateListener(this);
		
		Intent request = getIntent();
		
		// A missing extra and an extra present with a null value both end up as null here.
		mDealID = request.hasExtra("id") ? request.getStringExtra("id") : null;
		
		if ( mDealID == null )
			{
			Log.debug(TAG, "DealsOfferDetailActivity::OnCreate() failed. Null 'id' extra.");
			// Leaves the screen with layout defaults and no click handlers; onResume still works
			// because the share frame was already looked up above.
			return;
			}
		
		String cityName;
		// Each shared DealModel field is read under its own lock; the location lock is released
		// before the deal list lock is taken, so the two are never held together.
		synchronized (DealModel.getInstance().mMyLocation)
			{
			cityName = DealModel.getInstance().mMyLocation.divName;	
			}

		synchronized(DealModel.getInstance().mDeals)
			{
			for (DealModel.Deal deal : DealModel.getInstance().mDeals)
				{
				Log.debug(TAG, mDealID+" "+deal.id);
				// Linear search by id; the break below means the first deal with a matching id
				// wins, and if none matches the views keep their layout text and no button
				// handlers are set.
				if ( deal.id.equals(mDealID))
					{
					mBuyNowButton.setOnClickListener(new DealsOfferActivity.OnBuyButtonClick(deal));
					mSMSActionButton.setOnClickListener(new DealsOfferActivity.OnSMSButtonClick(deal, this));
				
					mSocialButton.setOnClickListener(new DealsOfferActivity.OnShareButtonClick(deal, this));
					// The share button is shown only when Facebook or Twitter is signed in.
					if ( !FacebookAPI.getInstance().isAuthenticated() && !TwitterAPI.getInstance().isAuthenticated() )
						{
						mSocialActionButtonFrameLayout.setVisibility(View.INVISIBLE);
						}
					else
						{
						mSocialActionButtonFrameLayout.setVisibility(View.VISIBLE);
						}
			
					mCityTextView.setText(cityName);
					mTitleTextView.setText(deal.title);
					mMoreAboutTextView.setText(deal.details);
			
					String displayString = DealsOfferActivity.getDealTimeLeftString(deal, this);
					mTimeLeftTextView.setText(displayString);
					break;
					}
				}
			}
		
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		
		// Rechecked on each resume, so a sign-in or sign-out made while this screen was paused
		// shows or hides the share frame.
		if ( !FacebookAPI.getInstance().isAuthenticated() && !TwitterAPI.getInstance().isAuthenticated() )
			{
			mSocialActionButtonFrameLayout.setVisibility(View.INVISIBLE);
			}
		else
			{
			mSocialActionButtonFrameLayout.setVisibility(View.VISIBLE);
			}
			
		timeStarted = System.currentTimeMillis();
		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		long timeSpent = ( System.currentTimeMillis() - timeStarted );
		// Elapsed milliseconds are sent as a string; for example, resumed at 10000 and paused at
		// 25000 gives "15000".
		AnalyticManager.getInstance().record("deals", "timespent", Long.toString(timeSpent), true);
		}

	@SuppressWarnings("unused")
	private Vibrator mVibrator = null;
	
	private final void vibrate(long vibrateTime)
		{
		if ( mVibrator == null )
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(vibrateTime);
		}


	/** Implement the SMS capable interface for sharing */
	@Override
	public Activity getActivity()
		{
		return this;
		}

	@Override
	public ProgressDialog getProgressDialog()
		{
		return mProgressDialog;
		}

	@Override
	public TinyURLContentUpdateListener getTinyURLUpdateListener()
		{
		return mTinyURLContentUpdateListener;
		}

	@Override
	public void setProgressDialog( ProgressDialog progressDialog )
		{
		this.mProgressDialog = progressDialog;
		}	
	}
