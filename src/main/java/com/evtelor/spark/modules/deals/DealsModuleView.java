/*
 * Builds the deals dashboard tile, an inflated layout whose ViewFlipper holds one FrameLayout per
 * deal in the module's DealModel and cycles through them. updateDashboardViews tags each child and
 * its TextWrappedImageView with the deal id. The tag lets later updates reuse a child, lets
 * removeOrphanedDashboardViews drop children whose deal has left the model, and lets a tile click
 * find the visible deal. When a deal has no image yet, it is requested from RawImageCache at a
 * size chosen from density tables and shown on a later pass. onShow and onHide start and stop the
 * flipping.
 */
package com.evtelor.spark.modules.deals;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.ModuleView;
import com.evtelor.spark.R;
import com.evtelor.spark.ui.TextWrappedImageView;
import com.evtelor.spark.util.AnalyticManager;
import com.evtelor.spark.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class DealsModuleView extends ModuleView {

	///////////////////////////////
	//       Attributes          //
	///////////////////////////////
    protected ViewFlipper mViewFlipper;
    private DealModel mDealsModel;
    private View mModuleView;
    /**
     * Rows are indexed by getIndexFromDPI (0 low, 1 medium, 2 high density), and each row is
     * {width, height} passed to RawImageCache.requestImage.
     */
    private static final int[][] sDealImageDimensions = { {90, 48}, {145, 80}, {180, 96} };
    private static final int[][] sAdBannerDimensions = { {168, 28}, {216, 36}, {300, 50} };
    
    ///////////////////////////////
 	//       Overrides           //
 	///////////////////////////////
    public View getEncapsulatedView() {
    	return mModuleView;
    }
    
	///////////////////////////////
	//       Public API          //
	///////////////////////////////
	public DealsModuleView(Context context, com.evtelor.spark.Module module) {
		super(context, module);
		mModuleIcon.setImageResource(R.drawable.deals_button);
		
		// load view model into view
		mDealsModel = (DealModel)module.getDataModel();		
		
        LayoutInflater vi = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
		// build layout
        mModuleView = vi.inflate(R.layout.deals_module_layout, null);
		mViewFlipper = (ViewFlipper)(mModuleView.findViewById(R.id.dealsViewFlipper));
		// Children are built and flipping starts only when the model already has deals, so an
		// empty model leaves an empty flipper until refresh.
		if(mDealsModel.mDeals.size() > 0) {
			updateDashboardViews(context);
			if(mViewFlipper.isFlipping() == false) {
				mViewFlipper.startFlipping();
			}
		}
		
        DisplayMetrics dm = Dashboard.getInstance().getDisplayMetrics();
		// The padding is converted to pixels, so at scaledDensity 1.5 it is 36 px left and 24 px
		// top; the int cast truncates.
		int lPad = (int)(24 * dm.scaledDensity);
		int tPad = (int)(16 * dm.scaledDensity);
		mModuleView.setPadding(lPad, tPad, 0, 0);
		mContentLayout.addView(mModuleView, 0);			
	}	

	@Override
	public void onIconClick() {
		try {
			// The country picker opens only when that singleton's mDeals list is non-empty. Its
			// result is routed through the dashboard under REQUEST_PICK_COUNTRY together with
			// mModule.
			if(GrouponDealModel.getInstance().mDeals.size() > 0) {
				Intent menuActivity = new Intent(Intent.ACTION_PICK);
				menuActivity.setClass(Dashboard.getInstance(), DealsPickCountryActivity.class);
				Dashboard.getInstance().proxyActivityForResult(menuActivity, DealsOfferActivity.REQUEST_PICK_COUNTRY, mModule);
			}
        } catch(Throwable t) {
               Log.error(TAG, "DealsModuleView.onIconClick", t);
        }			
	}
	
	@Override
	public void onModuleClick() {
	       try {
	        	if (mViewFlipper != null) { 		
					View v = mViewFlipper.getCurrentView();
					if(v != null) {
						// The visible child's text view carries the deal id as its tag, set in
						// updateDashboardViews, and that id is looked up in the model.
						TextWrappedImageView dealView = (TextWrappedImageView)v.findViewById(R.id.textWrappedImageView);

						if (dealView != null) {
							String dealID = (String)(dealView.getTag());
							DealModel.Deal deal = mDealsModel.getDeal(dealID);
							if(deal != null) {
								Intent menuActivity = new Intent(Intent.ACTION_VIEW);
								// A value of "1" marks an advertisement, which opens its url in a
								// browser and does nothing when the url is empty. Any other deal
								// opens DealsOfferActivity with the id under "dealID", the extra
								// that activity's onCreate requires.
								if (deal.isAdvertisement.equals("1")) {
		                			Log.debug(TAG, "clicked on an advertisement");
		                			if (deal.url != null && deal.url.length() > 0) {
		                				Log.debug(TAG, "launching browser for: " + deal.url);
		                				menuActivity.setData(Uri.parse(deal.url));
		    		            		Dashboard.getInstance().proxyActivity(menuActivity);
		        				        AnalyticManager.getInstance().record("deals", "adclicked", deal.url, false);
		                			}								
								} else {
									Log.debug(TAG, "clicked on a deal");
		                			menuActivity.putExtra("dealID", (String)(dealView.getTag()));
		                			menuActivity.setClass(this.getContext(), DealsOfferActivity.class);
			                		Dashboard.getInstance().proxyActivity(menuActivity);					
			                        AnalyticManager.getInstance().record("deals", "launched", "1", true);
								}
							}
						}
					}
	        	}						
			} catch (Throwable t) {
				Log.error(TAG, "Error launching deals", t);
			}		
	}

	@Override
	public void onShow() {
		super.onShow();
		try {
			if (mViewFlipper != null) {
				mViewFlipper.startFlipping();
			}
		} catch (Throwable t) {
			Log.error(TAG, "DealsModuleView", t);
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		try {
			if (mViewFlipper != null) {
				mViewFlipper.stopFlipping();
			}
		} catch (Throwable t) {
			Log.error(TAG, "DealsModuleView", t);
		}
	}
	
	/**
	 * Scans the children in order and returns the first whose tag equals dealID. A null dealID or
	 * no match returns null, and every child is cast to FrameLayout.
	 */
	protected FrameLayout getViewByDealID(String dealID) {

		for (int i = 0; i < mViewFlipper.getChildCount(); i++) {
			FrameLayout childView = (FrameLayout) mViewFlipper.getChildAt(i);
			String viewTag = (childView == null ? null : (String) childView
					.getTag());
			if (viewTag != null && viewTag.equals(dealID)) {
				return childView;
			}
		}
		return null;
	}
	
	// remove untagged (non-dynamic) views from the view flipper
	protected boolean removeNonUpdateableViews(ViewFlipper viewFlipper) {
		boolean removedSomething = false;
		for (int i = 0; i < viewFlipper.getChildCount(); i++) {
			View v = viewFlipper.getChildAt(i);
			if (v.getTag() == null) {
				viewFlipper.removeViewAt(i);
				// the next child has shifted into this index
				i--;
				removedSomething = true;
			}
		}
		// Reports whether any child was removed; the call in updateDashboardViews ignores it.
		return removedSomething;
	}	
	
	/**
	 * Collects the tags of children whose deal the module model no longer knows, then removes
	 * those children from the flipper.
	 */
	protected void removeOrphanedDashboardViews() {
		ArrayList<String> orphanViewDealIDs = new ArrayList<String>();
		DealModel model = (DealModel)DealsModule.getInstance().getDataModel();
		// The ids are collected before anything is removed so that the children are not shifted
		// while they are being indexed.
		for(int i = 0; i < mViewFlipper.getChildCount(); i ++) {
			
			String id = (String)(mViewFlipper.getChildAt(i).getTag());
			// The check uses the DealsModule singleton's model rather than mDealsModel.
			if(model.getDeal(id) == null) {
				orphanViewDealIDs.add(id);
			}  
		}
		for(String dealID : orphanViewDealIDs) {
			mViewFlipper.removeView(getViewByDealID(dealID));
		}
	}
	
	protected void updateDashboardViews(Context context) {
		try {
			if(mDealsModel.mDeals.size() <= 0) {
				Log.debug(TAG, "entered updateDashboardViews() no deals !!!");
			} else {
				FrameLayout innerLayout;
				TextWrappedImageView dealView;
				LayoutInflater vi = (LayoutInflater)context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				DealsModule.getInstance().setSocialAuthentications();

				// Untagged children are cleared first so that every child left has a deal id for
				// getViewByDealID to match.
				removeNonUpdateableViews(mViewFlipper);
				
				for(DealModel.Deal deal : mDealsModel.mDeals) {
					// Update existing view
					innerLayout = getViewByDealID(deal.id);

					// An existing child is reused in place, and a deal without one gets a new
					// child appended at the end of the flipper.
					if(innerLayout == null) {
						// no view found, create a new one
						innerLayout = (FrameLayout)vi.inflate(R.layout.deal_layout, null);
						mViewFlipper.addView(innerLayout);
					}
					dealView = (TextWrappedImageView)innerLayout.findViewById(R.id.textWrappedImageView);

					String title = deal.title != null ? deal.title : "";							
					Log.debug(TAG, "updating view for deal: " + title);						

					dealView.setText(title);
					// Both tags are needed: onModuleClick reads the inner view's tag, while
					// getViewByDealID and the orphan pass read the FrameLayout's.
					dealView.setTag(deal.id);
					innerLayout.setTag(deal.id);
					// A fetch is requested only when there is neither a drawable nor bytes and a
					// url exists. The size depends on density, for example DENSITY_HIGH gives
					// 300x50 for an ad or 180x96 for a deal, and any unlisted density uses the
					// medium row. The image is not shown in this pass.
					if (deal.image == null && deal.imageBytes == null) {
						if (deal.imageUrl != null) {
							if (deal.isAdvertisement.equals("1")) {
								int w = DealsModuleView.getAdBannerWidth(
										Dashboard.getInstance().getDisplayDensityDpi());
								int h = DealsModuleView.getAdBannerHeight(
										Dashboard.getInstance().getDisplayDensityDpi());							
								RawImageCache.getInstance().requestImage(deal.imageUrl, w, h);
							} else {
								int w = DealsModuleView.getDealImageWidth(
										Dashboard.getInstance().getDisplayDensityDpi());
								int h = DealsModuleView.getDealImageHeight(
										Dashboard.getInstance().getDisplayDensityDpi());
								RawImageCache.getInstance().requestImage(deal.imageUrl, w ,h );
							}
						}
					}

					if (deal.image == null && deal.imageBytes != null) {
						Log.debug(TAG, "updateDashboardViews() creating drawable from bytes");
						// The decoded drawable is cached on the deal so later updates skip
						// decoding. If createFromStream returns null, the deal falls to the
						// no-image branch.
						deal.image = Drawable.createFromStream(new ByteArrayInputStream(deal.imageBytes), "img");
					}

					if (deal.image != null) {
						Log.debug(TAG, "updateDashboardViews() building deal view: image top right");
						dealView.setImage(deal.image);
						dealView.setImageLocation("TR");	
					} else {
						Log.debug(TAG, "updateDashboardViews() building deal view: no image");
						dealView.setImageLocation("NI");
					}
				}
				// Runs after the loop has tagged every current deal's child, so only children of
				// deals missing from the module model are removed.
				removeOrphanedDashboardViews();
			}
		} catch (Throwable t) {
			// A failure part-way leaves the children updated so far in place.
			Log.error(TAG, t);
		}
	}	

	@Override
	protected void refresh() {
       try {
    	   // Flipping is restarted even if the update found no deals.
    	   updateDashboardViews(getContext());    	   
    	   if (mViewFlipper.isFlipping() == false) {
    		   mViewFlipper.startFlipping();
    	   }
    	   refreshLastUpdated();
       } catch(Throwable t) {
    	   Log.error(TAG, "DealsModuleView.refresh", t);
       }			
	}
	
	/**
	 * Any density other than low, medium or high keeps the default index 1, so it gets the medium
	 * sizes.
	 */
	private static final int getIndexFromDPI(int pDPI) {
		int index = 1; // default 		
		switch (pDPI) {
			// ldpi
			case DisplayMetrics.DENSITY_LOW:
				index = 0;
				break;
			// mdpi
			case DisplayMetrics.DENSITY_MEDIUM:
				index = 1;
				break;
			// hdpi
			case DisplayMetrics.DENSITY_HIGH:
				index = 2;
				break;
			default:
				break;
		}
		return index;
	}
	
	public static final int getAdBannerWidth(int pDPI) {	  		
		return sAdBannerDimensions[getIndexFromDPI(pDPI)][0];	  		
	}

	public static final int getAdBannerHeight(int pDPI) {
		return sAdBannerDimensions[getIndexFromDPI(pDPI)][1];		
	}
	
	public static final int getDealImageWidth(int pDPI) {
		return sDealImageDimensions[getIndexFromDPI(pDPI)][0];		  		
	}

	public static final int getDealImageHeight(int pDPI) {
		return sDealImageDimensions[getIndexFromDPI(pDPI)][1];		  		
	}	
}
