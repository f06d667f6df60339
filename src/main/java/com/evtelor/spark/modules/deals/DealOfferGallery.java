/*
 * Shows the deal model's real deals as a horizontal gallery of full-size pages and tells
 * registered listeners which page and view are current. Listeners are kept through weak references
 * in a vector that addListener, removeListener and notifyGalleryViewChangeListeners each lock and
 * walk from the end, dropping cleared entries as they go. init creates that vector, so it must run
 * before any of them; each constructor calls it. setAdapter() fetches the model from DealsModule
 * and installs the inner adapter, whose getDealView inflates or reuses a page, fills it from one
 * deal and notifies the listeners. Down events are always consumed and flings never scroll the
 * gallery.
 */
package com.evtelor.spark.modules.deals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class DealOfferGallery extends Gallery {
	private static final String TAG = "Deals";
	
	/**
	 * Receives the position and view the gallery reports as current, both on selection changes and
	 * on each page build.
	 */
	public interface GalleryViewChangeListener {
		public void onGalleryViewChange(int pos, View view);
	}
	
    /**
     * Weak references let a listener be collected without unregistering; cleared entries are
     * dropped by the next add, remove or notify. Stays null until init runs.
     */
    private transient Vector<WeakReference<GalleryViewChangeListener>> mGalleryViewChangeListeners;
    
    /**
     * Returns true without adding when l is already present, so a listener is held at most once;
     * otherwise returns the result of Vector.add, which is true.
     */
    public boolean addListener(GalleryViewChangeListener l) {
        synchronized (mGalleryViewChangeListeners) {
            // Walking backwards keeps the remaining indices valid while cleared references are
            // removed mid-loop; for example, removing index 3 of 5 only shifts index 4, which has
            // already been visited.
            for (int i = (mGalleryViewChangeListeners.size() - 1); i >= 0; i--) {
                WeakReference<GalleryViewChangeListener> ref =
                    mGalleryViewChangeListeners.elementAt(i);
                GalleryViewChangeListener dml = ref.get();
                if (dml == null) {
                    mGalleryViewChangeListeners.remove(i);
                } else if (dml == l) {
                    return true;
                }
            }

            return mGalleryViewChangeListeners.add(
                   new WeakReference<GalleryViewChangeListener>(l));
        }
    }

    /**
     * Returns true when l was found and removed, false otherwise. Stopping at the first match is
     * enough because addListener never stores a listener twice.
     */
    public boolean removeListener(GalleryViewChangeListener l) {
        synchronized (mGalleryViewChangeListeners) {
            for (int i = (mGalleryViewChangeListeners.size() - 1); i >= 0; i--) {
                WeakReference<GalleryViewChangeListener> ref =
                        mGalleryViewChangeListeners.elementAt(i);
                GalleryViewChangeListener dml = ref.get();
                if (dml == null) {
                    mGalleryViewChangeListeners.remove(i);
                } else if (dml == l) {
                    mGalleryViewChangeListeners.remove(i);
                    ref.clear();
                    return true;
                }
            }

            return false;
        }
    }
    
    /**
     * Calls each live listener in turn, from the most recently added to the first, all while
     * holding the vector's lock. An exception from one listener is logged and the loop goes on to
     * the rest.
     */
    public void notifyGalleryViewChangeListeners(int pos, View view) {
        synchronized (mGalleryViewChangeListeners) {
            for (int i = (mGalleryViewChangeListeners.size() - 1); i >= 0; i--) {
                WeakReference<GalleryViewChangeListener> ref =
                    mGalleryViewChangeListeners.elementAt(i);
                GalleryViewChangeListener gvcl = ref.get();
                if (gvcl == null) {
                    mGalleryViewChangeListeners.remove(i);
                } else {
                    try {
                        gvcl.onGalleryViewChange(pos, view);
                    } catch (Throwable t) {
                        Log.error(TAG, "Error notifying gallery view change listener", t);
                    }
                }
            }
        }
    }
	
	/**
	 * Assigned by setAdapter() and again on every page build from the deals module's data model;
	 * the adapter reads counts and deals through it.
	 */
	private DealModel mDealModel;
	
	public DealOfferGallery(Context context) {
		super(context);
		init();
	}
	
	public DealOfferGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DealOfferGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
    /**
     * Creates the listener vector, so it must run before any listener call. Calling it a second
     * time would replace the vector and drop every registered listener.
     */
    public void init() {
        mGalleryViewChangeListeners =
            new Vector<WeakReference<GalleryViewChangeListener>>();
    	
    	// Ten pixels between pages, with pages aligned to the left edge.
    	setSpacing(10);
    	setGravity(Gravity.LEFT);
    	// A page comes in while the one before is still selected, so the listeners also hear of
    	// each selection.
    	setOnItemSelectedListener(new OnItemSelectedListener() {
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			notifyGalleryViewChangeListeners(position, view);
    		}
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
    }
    
    /**
     * mDealModel is assigned before the adapter is installed, because installing an adapter may
     * read getCount, which goes through mDealModel.
     */
    public void setAdapter() {
    	mDealModel = (DealModel) DealsModule.getInstance().getDataModel();
    	setAdapter(new DealAdapter());
    }
    
	@Override
	public boolean onDown(MotionEvent e) {
		// always consume the down event
		return true;
	}
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// consume flings without scrolling
		return true;
	}
	
	/**
	 * Adapter over the model's real deals; item ids are simply positions, and each page view is
	 * built by getDealView.
	 */
	class DealAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDealModel.getNumberOfRealDeals();
		}
		
		@Override
		public Object getItem(int position) {
			return mDealModel.getRealDeal(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getDealView(position, convertView, parent);
		}
		
		private final void setTextSafely(TextView v, CharSequence s) {
			if(s != null) {
				v.setText(s);
			} else {
				// null values are shown as a blank string
				v.setText("");
			}
		}
		
		/**
		 * Re-reads the model from DealsModule on every call, so pages follow a model replaced
		 * after setAdapter(). Any exception is logged and null is returned to the gallery.
		 */
		public View getDealView(int position, View convertView, ViewGroup parent) {
			try {
				mDealModel = (DealModel) DealsModule.getInstance().getDataModel();
				View v;
				// A new page is inflated only when the gallery offers no view to reuse; a reused
				// view is refilled field by field.
				if (null == convertView) {
		            LayoutInflater inflater = (LayoutInflater) parent.getContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.deals_offer_layout, null);
				} else {
					v = convertView;
				}
				
				LinearLayout dealLayout = (LinearLayout) v.findViewById(R.id.DealLayout);
				DealModel.Deal deal = mDealModel.getRealDeal(position);
				
                // The page carries the deal id as its tag and the expand button carries the whole
                // deal, for code that later receives only the view.
                v.setTag(deal.id);
                TextView timeLeftTextView = (TextView)v.findViewById(R.id.TimeLeftTextView);
                TextView cityTextView = (TextView)v.findViewById(R.id.CityTextView);
                TextView dealTitleTextView = (TextView)v.findViewById(R.id.DealTitleTextView);
                ImageView dealPromoImageView = (ImageView) v.findViewById(R.id.DealPromoImageView);
                TextView valueTextView = (TextView)v.findViewById(R.id.ValueTextView);
                TextView discountTextView = (TextView)v.findViewById(R.id.DiscountTextView);
                TextView savingsTextView = (TextView)v.findViewById(R.id.SavingsTextView);
                ListView dealBulletsListView = (ListView)v.findViewById(R.id.DealBulletsListView);
                ImageButton expandDealImageButton = (ImageButton)v.findViewById(R.id.ExpandDealImageButton);
                expandDealImageButton.setTag(deal);
                // The parent's context is cast to DealsOfferActivity, so pages can only be built
                // inside that activity; in any other context the cast throws and getDealView
                // returns null.
                expandDealImageButton.setOnClickListener((DealsOfferActivity) parent.getContext());
                TextView dealFinePrintTextView = (TextView)v.findViewById(R.id.DealFinePrintText);
                DealsProgressView dealProgressView = (DealsProgressView)v.findViewById(R.id.DealProgressView);

                // Only the first status entry is used. A flag counts as true only when it is
                // exactly "1". A null, empty or non-numeric count becomes 0.
                if(deal.statusList != null && deal.statusList.size() > 0) {
                	DealModel.DealStatus dealStatus = deal.statusList.get(0);
                	boolean isTipped = false;
                	if(dealStatus.isTipped != null && dealStatus.isTipped.length() > 0 && dealStatus.isTipped.equals("1")) isTipped = true;
                	boolean isSoldOut = false;
                	if(dealStatus.isSoldOut != null && dealStatus.isSoldOut.length() > 0 && dealStatus.isSoldOut.equals("1")) isSoldOut = true;
                	int tippingPoint = 0;
                	// For example, a tippingPoint of "25" gives 25, while "-3" or "25.0" fail the
                	// digits-only match and give 0.
                	if(dealStatus.tippingPoint != null && dealStatus.tippingPoint.matches("\\d+")) tippingPoint = Integer.parseInt(dealStatus.tippingPoint);
                	int soldQuantity = 0;
                	if(dealStatus.soldQuantity != null && dealStatus.soldQuantity.matches("\\d+")) soldQuantity =  Integer.parseInt(dealStatus.soldQuantity); 
                    dealProgressView.setState(isTipped,tippingPoint,isSoldOut,soldQuantity,0);
                    dealProgressView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the progress view's space, so the page
                    // layout stays the same for deals with and without status.
                    dealProgressView.setVisibility(View.INVISIBLE);
                }

                // The city label comes from the model's current location, not from the deal, so
                // every page shows the same division name.
                setTextSafely(cityTextView, DealModel.getInstance().mMyLocation.divName);
                String displayString = DealsOfferActivity.getDealTimeLeftString(deal,parent.getContext());
                setTextSafely(timeLeftTextView, displayString);
                setTextSafely(dealTitleTextView, deal.title);
                setTextSafely(valueTextView, deal.originalValue);
                setTextSafely(discountTextView, deal.discount);
                setTextSafely(savingsTextView, deal.savings);
                if(deal.aboutList != null && deal.aboutList.size() > 0) {
                	dealBulletsListView.setAdapter(new ArrayAdapter(parent.getContext(),R.layout.deal_about_bullet,deal.aboutList)); 
                }
                setTextSafely(dealFinePrintTextView, deal.finePrint);
                // Disabled and not clickable, the list leaves its touches to the gallery.
                dealBulletsListView.setEnabled(false);
                dealBulletsListView.setClickable(false);
                if(deal.image != null) dealPromoImageView.setImageDrawable(deal.image);
                // Each page build reports the currently selected position together with the view
                // just built, and that view may belong to a neighbouring position rather than the
                // selected one.
                notifyGalleryViewChangeListeners(getSelectedItemPosition(),v);
                
                // FILL_PARENT in both directions makes each page take the gallery's full size.
                Gallery.LayoutParams galleryParams = new Gallery.LayoutParams( Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
                v.setLayoutParams(galleryParams);
                return v;
			} catch (Throwable t) {
			    Log.error(TAG, t);
			}

			return null;
		}
}
	
}
