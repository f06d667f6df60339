package com.evtelor.spark.modules.weather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evtelor.spark.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a weather icon built from layered drawables and chosen by an integer condition code. The
 * string constants are the keys of both maps, and the "big" or "small" size flavor comes from the
 * first styleable attribute.
 */
public class WeatherConditionView extends View {
	
	// condition types
	public static final String MOON = "MOON";
	public static final String SUN = "SUN";
	public static final String CLOUDS = "CLOUDS";
	public static final String HAZE = "HAZE";
	public static final String FOG = "FOG";
	public static final String RAIN = "RAIN";
	public static final String SNOW = "SNOW";
	public static final String LIGHTNING = "LIGHTNING";
	public static final String WIND = "WIND";
	public static final String ICE = "ICE";
		
	private static final String TAG = "Weather.Condition";
		
	/** The weather condition code */	
	private int mWeatherConditionCode;
		
	// TextView params
	float mCityTextSize;
	float mHiTempTextSize;
	float mLoTempTextSize;
	float mCurrentTempTextSize;
	float mWeatherDescriptionTextSize;

	protected int mWidth;
	protected int mHeight;
	protected float mScale;
	protected String mViewSize;

	protected Paint mHiTempTextPaint;
	protected Paint mLoTempTextPaint;
	protected Paint mTextPaint;
	/**
	 * Only values above zero take effect; onDraw() skips the shift for zero and negative values.
	 */
	protected int mImageRightOffset = 0;
	
	/**
	 * Keyed by the condition constants and filled once from the constructor. Every draw shares
	 * these entries, so bounds and alpha set on an entry persist between draws.
	 */
	protected Map<String, Drawable> mConditionDrawables = new HashMap<String, Drawable>();
	/**
	 * Overlay positions relative to the icon origin. onDraw() copies a rect before changing any of
	 * its fields.
	 */
	protected Map<String, Rect> mConditionDrawableBounds = new HashMap<String, Rect>();
		
	/**
	 * Private: it skips the size lookup and drawable caching, so only the attribute constructor
	 * produces a view that can draw.
	 */
	private WeatherConditionView(Context context) {
		super(context);		
	}

	/**
	 * @param context The view's context.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public WeatherConditionView(Context context, AttributeSet attrs) {
		// Order matters here. mViewSize has to be read from the attributes before
		// initWeatherConditionView() runs, because cacheDrawables() picks the drawable set from
		// it.
		super(context, attrs);
		// determine the density of the display
		mScale = getContext().getResources().getDisplayMetrics().density;
		
        // attrs contains the raw values for the XML attributes
        // that were specified in the layout, which don't include
        // attributes set by styles or themes, and which may have
        // unresolved references. Call obtainStyledAttributes()
        // to get the final values for each attribute.
        //
        // This call uses R.styleable.WeatherConditionView, which is an array of
        // the custom attributes that were declared in attrs.xml.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.WeatherConditionView);

        // the first attribute holds the size flavor of the view ("big" or "small")
        mViewSize = typedArray.getString(R.styleable.WeatherConditionView_flavor);
				
        // set up the text paints used for the city, the hi and the lo temperatures
        mTextPaint = new Paint();
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTextSize(mCityTextSize);
        mTextPaint.setAntiAlias(true);
        
        mHiTempTextPaint = new Paint();
        mHiTempTextPaint.setColor(getResources().getColor(R.color.yellow));
        mHiTempTextPaint.setTextSize(mHiTempTextSize);
        mHiTempTextPaint.setAntiAlias(true);

        mLoTempTextPaint = new Paint();
        mLoTempTextPaint.setColor(getResources().getColor(R.color.blue));
        mLoTempTextPaint.setTextSize(mLoTempTextSize);
        mLoTempTextPaint.setAntiAlias(true);
        
        // set the size of the view
        if(mViewSize != null) {
        	// Sizes come from dimension resources in pixels and are truncated by the int cast; for
        	// example, 120.7 becomes 120. Any flavor other than "big" or "small" leaves both sizes
        	// at 0, with no log here.
        	if(mViewSize.equals("big")) {
        		mHeight = (int) getResources().getDimension(R.dimen.big_height);
        		mWidth = (int) getResources().getDimension(R.dimen.big_width);
        	} else if(mViewSize.equals("small")) {
        		mHeight = (int) getResources().getDimension(R.dimen.little_height);
        		mWidth = (int) getResources().getDimension(R.dimen.little_width);
        	}
    		
        } else {
        	// With no flavor, mWidth and mHeight stay 0, so any measure spec other than EXACTLY
        	// yields a zero-sized view.
        	Log.e(TAG, "null WeatherCondition size flavor");
        }
        // release the View's TypedArray attributes for reuse.
        typedArray.recycle();
 		
        // initialize the WeatherConditionView
        initWeatherConditionView();
	}
	
    /**
     * Returns the current weather condition code.
     * 
     * @return The current weather condition code.
     */
    public final int getWeatherConditionCode() {
        return mWeatherConditionCode;
    }
    
    /**
     * Sets the weather condition code.
     * 
     * @param weatherConditionCode The weather condition code.
     */
    public final void setWeatherConditionCode(int weatherConditionCode) {
        // Any int is accepted. A code with no case in onDraw() leaves the view blank, and
        // invalidate() schedules the redraw with the new code.
        mWeatherConditionCode = weatherConditionCode;
        invalidate();
    }
    
    /**
     * Returns the intrinsic width of one of the standard Weather condition drawables.
     * 
     * @param weatherCondition One of the standard weather conditions (eg: RAIN)
     * @return the intrinsic width of one of the standard weather condition drawables.
     */
    public final int getIntrinsicIconWidth(String weatherCondition) {
    	// A condition missing from the map makes get() return null, and this call then throws
    	// NullPointerException. All ten constants are present only after cacheDrawables() has run
    	// with a "big" or "small" flavor.
    	return mConditionDrawables.get(weatherCondition).getIntrinsicWidth();
    }

    /**
     * Returns the intrinsic height of one of the standard Weather condition drawables.
     * 
     * @param weatherCondition One of the standard weather conditions (eg: RAIN)
     * @return the intrinsic height of one of the standard weather condition drawables.
     */
    public final int getIntrinsicIconHeight(String weatherCondition) {
    	return mConditionDrawables.get(weatherCondition).getIntrinsicHeight();
    }
    
    /**
     * Caches the various Drawables used for the different Weather conditions,
     * along with the bounding boxes used for placing some of them over others.
     */
    private void cacheDrawables() {	   
    	// The bounds below look up CLOUDS, RAIN, SUN and other entries, and only the "big" and
    	// "small" branches put them in the map; any other flavor, or none, caches nothing.
    	if("big".equals(mViewSize)) {
    		// cache the standard condition drawables (large)
    		mConditionDrawables.put(SUN, getResources().getDrawable(R.drawable.weather_lg_sun));
    		mConditionDrawables.put(MOON, getResources().getDrawable(R.drawable.weather_lg_moon));
    		mConditionDrawables.put(CLOUDS, getResources().getDrawable(R.drawable.weather_lg_clouds));
    		mConditionDrawables.put(HAZE, getResources().getDrawable(R.drawable.weather_lg_haze));
    		mConditionDrawables.put(FOG, getResources().getDrawable(R.drawable.weather_lg_fog));
    		mConditionDrawables.put(RAIN, getResources().getDrawable(R.drawable.weather_lg_rain));
    		mConditionDrawables.put(SNOW, getResources().getDrawable(R.drawable.weather_lg_snow));
    		mConditionDrawables.put(ICE, getResources().getDrawable(R.drawable.weather_lg_ice));
    		mConditionDrawables.put(LIGHTNING, getResources().getDrawable(R.drawable.weather_lg_lightning));
    		mConditionDrawables.put(WIND, getResources().getDrawable(R.drawable.weather_lg_wind));
    	} else if("small".equals(mViewSize)) {
    		// cache the standard condition drawables (small)
    		mConditionDrawables.put(SUN, getResources().getDrawable(R.drawable.weather_sm_sun));
    		mConditionDrawables.put(MOON, getResources().getDrawable(R.drawable.weather_sm_moon));
    		mConditionDrawables.put(CLOUDS, getResources().getDrawable(R.drawable.weather_sm_clouds));
    		mConditionDrawables.put(HAZE, getResources().getDrawable(R.drawable.weather_sm_haze));
    		mConditionDrawables.put(FOG, getResources().getDrawable(R.drawable.weather_sm_fog));
    		mConditionDrawables.put(RAIN, getResources().getDrawable(R.drawable.weather_sm_rain));
    		mConditionDrawables.put(SNOW, getResources().getDrawable(R.drawable.weather_sm_snow));
    		mConditionDrawables.put(ICE, getResources().getDrawable(R.drawable.weather_sm_ice));
    		mConditionDrawables.put(LIGHTNING, getResources().getDrawable(R.drawable.weather_sm_lightning));
    		mConditionDrawables.put(WIND, getResources().getDrawable(R.drawable.weather_sm_wind));
    	} else {	
    		Log.e(TAG, "invalid view size: " + mViewSize);
    		return;
    	}

    	// cache the bounding box used for placing the rain icon over the cloud icon
    	int xOrigin = (int) Math.round((mConditionDrawables.get(CLOUDS).getIntrinsicWidth() - mConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
    	// Example: clouds 70 px high give round(70 / 3.5) = 20. getSubConditionDrawable() later
    	// measures this distance up from the bottom of the clouds.
    	int yOrigin = (int) Math.round(mConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.5);
    	mConditionDrawableBounds.put(RAIN, new Rect(xOrigin, yOrigin, 
    			xOrigin + mConditionDrawables.get(RAIN).getIntrinsicWidth(), 
    			yOrigin + mConditionDrawables.get(RAIN).getIntrinsicHeight()));

    	// cache the bounding box used for placing the lightning icon over the cloud icon
    	xOrigin = (int) Math.round((mConditionDrawables.get(CLOUDS).getIntrinsicWidth() - mConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
    	yOrigin = (int) Math.round(mConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.0);
    	mConditionDrawableBounds.put(LIGHTNING, new Rect(xOrigin, yOrigin, 
    			xOrigin + mConditionDrawables.get(LIGHTNING).getIntrinsicWidth(), 
    			yOrigin + mConditionDrawables.get(LIGHTNING).getIntrinsicHeight()));

    	// cache the bounding box used for placing the snow icon over the cloud icon
    	xOrigin = (int) Math.round((mConditionDrawables.get(CLOUDS).getIntrinsicWidth() - mConditionDrawables.get(SNOW).getIntrinsicWidth()) / 2.0);
    	yOrigin = (int) Math.round(mConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.0);
    	mConditionDrawableBounds.put(SNOW, new Rect(xOrigin, yOrigin, 
    			xOrigin + mConditionDrawables.get(SNOW).getIntrinsicWidth(), 
    			yOrigin + mConditionDrawables.get(SNOW).getIntrinsicHeight()));

    	// cache the bounding box used for placing the ice icon over the cloud icon
    	xOrigin = (int) Math.round((mConditionDrawables.get(CLOUDS).getIntrinsicWidth() - mConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
    	yOrigin = (int) Math.round(mConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 2.0);
    	mConditionDrawableBounds.put(ICE, new Rect(xOrigin, yOrigin,
    			xOrigin + mConditionDrawables.get(ICE).getIntrinsicWidth(),
    			yOrigin + mConditionDrawables.get(ICE).getIntrinsicHeight()));
    	
    	// cache the bounding box used for centering the wind icon over the sun icon
    	xOrigin  = (int) Math.round((mConditionDrawables.get(SUN).getIntrinsicWidth() - mConditionDrawables.get(WIND).getIntrinsicWidth()) / 2.0);
    	// Centers the wind icon on the sun in both axes. Example: a 64 x 64 sun and a 40 x 30 wind
    	// icon give an origin of (12, 17).
    	yOrigin = (int) Math.round((mConditionDrawables.get(SUN).getIntrinsicHeight() - mConditionDrawables.get(WIND).getIntrinsicHeight()) / 2.0);
    	mConditionDrawableBounds.put(WIND, new Rect(xOrigin, yOrigin, xOrigin + mConditionDrawables.get(WIND).getIntrinsicWidth(), yOrigin + mConditionDrawables.get(WIND).getIntrinsicHeight()));
    }

    /**
     * Initializes the WeatherConditionView.
     */
	private final void initWeatherConditionView() {
        // cache the drawables for later use
        cacheDrawables();
        
		// force a re-layout
		requestLayout();	

        // force an invalidate/onDraw() 
        invalidate();
	}
	
    /**
     * Determines the width and height of this view.
     * 
     * @param widthMeasureSpec The width measureSpec packed into an int.
     * @param heightMeasureSpec The height measureSpec packed into an int.
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dimension is measured from its own spec. setMeasuredDimension() has to be called
		// here, or View.measure() throws.
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);	
		setMeasuredDimension(measuredWidth, measuredHeight);
	} // end onMeasure()
	
	
    /**
     * Determines the width of this view.
     * 
     * @param measureSpec A measureSpec packed into an int.
     * @return The width of the view, honoring constraints from measureSpec.
     */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// EXACTLY uses the parent's size. AT_MOST caps mWidth at the spec, so mWidth 200 under
		// AT_MOST 150 gives 150. UNSPECIFIED returns mWidth unchanged.
		if (specMode == MeasureSpec.EXACTLY) {
			// we were told how big to be
			result = specSize;
		} else {
			result = mWidth;
			if (specMode == MeasureSpec.AT_MOST) {
				// respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			} // end if specMode == AT_MOST
		}

		return result;
	} // end measureWidth()

    /**
     * Determines the height of this view.
     * 
     * @param measureSpec A measureSpec packed into an int.
     * @return The height of the view, honoring constraints from measureSpec.
     */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Same rules as measureWidth(), with mHeight as the preferred size.
		if (specMode == MeasureSpec.EXACTLY) {
			// we were told how big to be
			result = specSize;
		} else {
			result = mHeight;
			if (specMode == MeasureSpec.AT_MOST) {
				// respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			} // end if specMode == AT_MOST
		}
		return result;
	}
	  
    /**
     * Helper method.
     * 
     * Shifts the bounds of the given drawable to the right by the given offset.
     */
    void shiftImageRight(Drawable drawable, int rightOffset) {
    	// Edits the Rect from getBounds() in place instead of calling setBounds(). Callers must
    	// set fresh bounds before each shift, or the offset adds up on every onDraw().
    	Rect r = drawable.getBounds();
    	r.left += rightOffset; 
    	r.right += rightOffset;
    }
	
    
    /**
     * Handles drawing the Weather Condition icons onto the given canvas. 
     *
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // a view without a "big" or "small" flavor cached no drawables and draws nothing
        if(mConditionDrawables.isEmpty()) {
        	return;
        }
                
        Rect bounds = new Rect();

        // offset used to superimpose the foreground image over the background image
        int subConditionWidthOffset = (int) Math.round(getIntrinsicIconWidth(SUN) / 10.0);
        // Both offsets equal one tenth of the sun icon width, so overlays shift diagonally by the
        // same amount. Example: a 64 px sun gives round(6.4) = 6, and a 75 px sun gives round(7.5)
        // = 8.
        int subConditionHeightOffset = subConditionWidthOffset;

        // pick the icons for the weather condition code; unknown codes draw nothing
        switch (mWeatherConditionCode) {

        case 0:
        case 7:
        case 10:
        case 37:
        case 65:
        case 69:
        case 76:
        case 77:
        case 999: {
        	// sun
        	Drawable bgDrawable = getSubConditionDrawable(SUN);
        	// Only positive offsets move anything. The same check precedes every layer of a
        	// composite, so all of its layers move together.
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);
			// drawMore() runs after all layers of the case, so anything a subclass draws lands on
			// top. It is not called for unmatched codes.
			drawMore(canvas, SUN);
			break;
        }
        
        case 1:
        case 13:
        case 21:
        case 25:
        case 28:
        case 36: {
        	// clouds
        	Drawable bgDrawable = getConditionDrawable(CLOUDS);
        	bounds.top = 0;
        	bounds.left = 0;
        	bounds.bottom = getIntrinsicIconHeight(CLOUDS);
        	bounds.right = getIntrinsicIconWidth(CLOUDS);
        	bgDrawable.setBounds(bounds);
        	
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}

        	bgDrawable.draw(canvas);
    		drawMore(canvas, SUN);

        	break;
        }
        
        case 2:
        case 16:
        case 35:
        case 70:
        case 71:
        case 72: {
        	// moon
        	Drawable bgDrawable = getConditionDrawable(MOON);
        	bounds.top = 0;
        	bounds.left = 0;
        	bounds.bottom = getIntrinsicIconHeight(MOON);
        	bounds.right = getIntrinsicIconWidth(MOON);
        	bgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);

        	// clouds
        	Drawable fgDrawable = getConditionDrawable(CLOUDS);
        	// Reusing the same Rect works because setBounds() copies its values into the drawable.
        	// Changing bounds here does not move the moon already drawn.
        	bounds.top = subConditionHeightOffset;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, MOON);

        	break;
        }

        case 3:
        case 64:
        case 66:
        case 67:
        case 75: {
        	// partly cloudy. draw clouds over the sun
        	Drawable bgDrawable = getConditionDrawable(SUN);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = getIntrinsicIconHeight(SUN);
        	bounds.right = getIntrinsicIconWidth(SUN);
        	bgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);

        	// clouds
        	Drawable fgDrawable = getConditionDrawable(CLOUDS);
        	bounds.top = subConditionHeightOffset;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, SUN);
        	
        	break;
        }

        case 4:
        case 24:
        case 68: {
        	// mostly cloudy. draw two layers of clouds over the sun
        	Drawable bgDrawable = getConditionDrawable(SUN);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = getIntrinsicIconHeight(SUN);
        	bounds.right = getIntrinsicIconWidth(SUN);
        	bgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);

        	// clouds
        	Drawable fgDrawable = getConditionDrawable(CLOUDS);
        	bounds.top = subConditionHeightOffset;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
        		
    		// more clouds!
        	fgDrawable = getConditionDrawable(CLOUDS);
        	// The first cloud layer is offset by subConditionWidthOffset. This second layer sits
        	// at the origin and is drawn after it, so it overlaps the first.
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
        	
			drawMore(canvas, SUN);
        	
        	break;
        }
                
        case 5:
        case 14:
        case 15:
        case 20:
        case 42:
        case 45:
        case 46:
        case 48:
        case 58:
        case 59:
        case 60:
        case 61:
        case 63:
        case 81:
        case 82:
        case 83:
        case 87:
        case 88:
        case 89:
        case 114:
        case 115:
        case 116:
        case 120:
        case 121:
        case 122:
        case 132:
        case 133:
        case 134:
        case 135:
        case 136:
        case 137:
        case 139:
        case 141:
        case 150:
        case 152:
        case 156:
        case 157:
        case 162:
        case 163:
        case 165:
        case 166:
        case 167:
        case 168:
        case 170:
        case 171:
        case 173:
        case 174: {
        	// rain
        	Drawable fgDrawable = getSubConditionDrawable(RAIN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	// Rain is drawn before the clouds so the cloud covers the top of the rain. Swapping
           	// the two draws changes the picture.
           	fgDrawable.draw(canvas);       	
   	
        	// clouds
        	Drawable bgDrawable = getConditionDrawable(CLOUDS);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	bgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);
			drawMore(canvas, RAIN);
           	
        	break;
        }

        case 6:
        case 18:
        case 22:
        case 30:
        case 105:
        case 106:
        case 107:
        case 147: {
        	// rain + thunderstorms
        	Drawable fgDrawable = getSubConditionDrawable(RAIN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	// Layer order matters: rain, then lightning, then clouds last so they sit on top of
           	// both.
           	fgDrawable.draw(canvas);
           	
           	// lightning
        	fgDrawable = getSubConditionDrawable(LIGHTNING);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
        	
        	// clouds
        	fgDrawable = getSubConditionDrawable(CLOUDS);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);    
			drawMore(canvas, RAIN);
        	break;
        }

        case 8:
        case 11:
        case 12:
        case 27:
        case 29:
        case 32:
        case 43:
        case 44:
        case 54:
        case 55:
        case 56:
        case 57:
        case 62:
        case 78:
        case 79:
        case 80:
        case 96:
        case 97:
        case 98:
        case 102:
        case 103:
        case 104:
        case 117:
        case 118:
        case 119:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
        case 138:
        case 144:
        case 146:
        case 151:
        case 154:
        case 155:
        case 160:
        case 161:
        case 164:
        case 169:
        case 172:
        case 175:
        case 176: {
        	// snow 
        	Drawable fgDrawable = getConditionDrawable(SNOW);
        	// shift it close to the top edge (on a copy, so the cached bounds stay untouched)
        	bounds = new Rect(mConditionDrawableBounds.get(SNOW));
        	// Example: clouds 60 px high give a cached snow top of round(60 / 3.0) = 20, so the
        	// snow top is set to 60 - 20 = 40.
        	bounds.top = getIntrinsicIconHeight(CLOUDS) - bounds.top;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(SNOW);
        	bounds.right = bounds.left + getIntrinsicIconWidth(SNOW);
        	fgDrawable.setBounds(bounds);        	            
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	fgDrawable.draw(canvas);       	
   	
        	// clouds
        	Drawable bgDrawable = getSubConditionDrawable(CLOUDS);
           	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
           	bgDrawable.draw(canvas);
			drawMore(canvas, SNOW);
        	break;
        }

        case 9:
        case 19:
        case 39:
        case 40:
        case 84:
        case 85:
        case 86:
        case 111:
        case 112:
        case 113:
        case 140:
        case 149: {
        	// snow + sun/clouds
        	// sun
        	Drawable bgDrawable = getSubConditionDrawable(SUN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
           	bgDrawable.draw(canvas);

        	// snow
        	Drawable fgDrawable = getConditionDrawable(SNOW);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(SNOW);
        	bounds.right = bounds.left + getIntrinsicIconWidth(SNOW);
        	fgDrawable.setBounds(bounds);     
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	fgDrawable.draw(canvas);
           	        	
        	// clouds
        	Drawable cloudDrawable = getConditionDrawable(CLOUDS);
        	bounds.top = subConditionWidthOffset;
        	bounds.left = subConditionHeightOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	cloudDrawable.setBounds(bounds);
           	if(mImageRightOffset > 0) {
        		shiftImageRight(cloudDrawable, mImageRightOffset);
        	}
           	cloudDrawable.draw(canvas);			

			drawMore(canvas, SUN);
        	break;
        }

        case 17:
        case 31:
        case 33:
        case 74: {
        	// moon
        	Drawable bgDrawable = getConditionDrawable(MOON);

        	bounds = new Rect();
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(MOON);
        	bounds.right = bounds.left + getIntrinsicIconWidth(MOON);
        	bgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);	
        	}

        	bgDrawable.draw(canvas);
			drawMore(canvas, MOON);

        	break;
        }

        case 23: {
        	// sun
        	Drawable bgDrawable = getSubConditionDrawable(SUN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);

        	// half-transparent clouds
        	Drawable fgDrawable = getConditionDrawable(CLOUDS);
        	// This alpha stays on the shared CLOUDS drawable. The next
        	// getConditionDrawable(CLOUDS) below resets it to 255, so only this first cloud layer
        	// is drawn half-transparent.
        	fgDrawable.setAlpha(127);
        	bounds.top = subConditionHeightOffset;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);

        	// more clouds, shifted up
        	fgDrawable = getConditionDrawable(CLOUDS);
        	// A negative top places part of the cloud above the view, where the canvas clips it.
        	bounds.top = -subConditionHeightOffset;
        	bounds.left = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, SUN);
        	break;
        }

        case 26: {
        	// sun
        	Drawable bgDrawable = getSubConditionDrawable(SUN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);

        	// clouds
        	Drawable fgDrawable = getConditionDrawable(CLOUDS);
        	fgDrawable.setAlpha(255);
        	bounds.top = subConditionHeightOffset;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, SUN);
        	break;
        }

        case 34:
        case 73: {
        	// moon
        	Drawable bgDrawable = getConditionDrawable(MOON);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(MOON);
        	bounds.right = bounds.left + getIntrinsicIconWidth(MOON);
        	bgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
        	bgDrawable.draw(canvas);

        	// clouds, shifted up
        	Drawable fgDrawable = getConditionDrawable(CLOUDS);
        	// As in code 23, the negative top pushes part of this cloud layer above the view,
        	// where it is clipped.
        	bounds.top = -subConditionHeightOffset;
        	bounds.left = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);

        	// more clouds
        	fgDrawable = getConditionDrawable(CLOUDS);
        	bounds.top = subConditionHeightOffset;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, MOON);
        	break;
        }

        case 38:
        case 41:
        case 52:
        case 108:
        case 109:
        case 110:
        case 148: {
        	// sun
        	Drawable bgDrawable = getSubConditionDrawable(SUN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
           	bgDrawable.draw(canvas);

        	// rain
        	Drawable fgDrawable = getSubConditionDrawable(RAIN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	fgDrawable.draw(canvas);

        	// clouds
        	fgDrawable = getConditionDrawable(CLOUDS);
        	bounds.left = 0;
        	bounds.top = subConditionHeightOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, SUN);
        	break;
        }

    	case 47:
    	case 49:
    	case 123:
    	case 124:
    	case 125:
    	case 142:
    	case 145:
    	case 153: {
    		// rain + ice + clouds
        	// rain
        	Drawable fgDrawable = getConditionDrawable(RAIN);
        	bounds = mConditionDrawableBounds.get(RAIN);    
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
    	    	shiftImageRight(fgDrawable, mImageRightOffset);
    	    }
        	fgDrawable.draw(canvas);

    		// ice pellets (on a copy, so the cached bounds stay untouched)
    		Drawable bgDrawable = getConditionDrawable(ICE);
    		bounds = new Rect(mConditionDrawableBounds.get(ICE));
    		bgDrawable.setBounds(bounds);
    		if(mImageRightOffset > 0) {
    	    	shiftImageRight(bgDrawable, mImageRightOffset);
    	    }
    		bgDrawable.draw(canvas);

        	// clouds
        	fgDrawable = getConditionDrawable(CLOUDS);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
    	    	shiftImageRight(fgDrawable, mImageRightOffset);
    	    }
        	fgDrawable.draw(canvas);
			drawMore(canvas, RAIN);
        	break;
    	}
    	
        case 50:
        case 158: {
        	// only the wind icon!
        	Drawable bgDrawable = getConditionDrawable(WIND);
        	// setBounds() copies the cached rect into the drawable. The shift below therefore
        	// moves only the drawable's own bounds, and the cached wind rect stays as computed.
        	bounds = mConditionDrawableBounds.get(WIND);
        	bgDrawable.setBounds(bounds);
        	
        	if(mImageRightOffset > 0) {
    	    	shiftImageRight(bgDrawable, mImageRightOffset);
    	    }
           	bgDrawable.draw(canvas);
			drawMore(canvas, WIND);
           	break;
        }

        case 51: 
        case 159: {
        	// fog
        	Drawable fgDrawable = getConditionDrawable(FOG);
        	bounds.left = 0;
        	bounds.top = 0;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(FOG);
        	bounds.right = bounds.left + getIntrinsicIconWidth(FOG);
        	fgDrawable.setBounds(bounds);
        	
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	fgDrawable.draw(canvas);
			drawMore(canvas, FOG);

        	break;
        }

        case 53:
        case 93:
        case 94:
        case 95:
    	case 143: {
    		// partly sunny with t-storms    		
        	// sun       	
        	Drawable bgDrawable = getSubConditionDrawable(SUN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
           	bgDrawable.draw(canvas);

    		// rain
        	Drawable fgDrawable = getSubConditionDrawable(RAIN);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	fgDrawable.draw(canvas);
           	   
           	// lightning
        	fgDrawable = getSubConditionDrawable(LIGHTNING);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);

        	// clouds
        	fgDrawable = getConditionDrawable(CLOUDS);
        	bounds.top = 0;
        	bounds.left = subConditionWidthOffset;
        	bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
        	bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
        	fgDrawable.setBounds(bounds);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
        	fgDrawable.draw(canvas);
			drawMore(canvas, SUN);
        	break;
    	}
    	
    	case 90:
    	case 91:
    	case 92:
    	case 99:
    	case 100:
    	case 101: {
        	// ice
        	Drawable bgDrawable = getConditionDrawable(ICE);
        	// As with wind, the cached ice rect is copied into the drawable, so shifting it does
        	// not alter the cache.
        	bgDrawable.setBounds(mConditionDrawableBounds.get(ICE));        	
        	if(mImageRightOffset > 0) {
        		shiftImageRight(bgDrawable, mImageRightOffset);
        	}
           	bgDrawable.draw(canvas);
  	
        	// clouds
        	Drawable fgDrawable = getSubConditionDrawable(CLOUDS);
        	if(mImageRightOffset > 0) {
        		shiftImageRight(fgDrawable, mImageRightOffset);
        	}
           	fgDrawable.draw(canvas);
			drawMore(canvas, ICE);
        	break;
    	}
        
        default:
        	break;
        } // end switch (mWeatherConditionCode)        
    } // end onDraw()
 
    /**
     * Draws additional elements over the given condition.
     * 
     * Subclasses may override this; the default does nothing.
     */
    protected void drawMore(Canvas canvas, String weatherCondition) {
    }
    
    
    /**
     * Helper method. Returns the cached drawable for the given condition, made fully opaque.
     */
    private final Drawable getConditionDrawable(String conditionName) {
    	Drawable drawable = mConditionDrawables.get(conditionName);
    	// The drawables are shared cached instances, and alpha stays on them between draws. Every
    	// fetch therefore resets it to opaque, so a half-transparent layer from one code cannot
    	// leak into the next.
    	drawable.setAlpha(255);
    	
    	return drawable;
    }
    
    
    /**
     * Helper method. Gets one of the drawables for use in creating a composite weather condition,
     * with its bounds already set.
     * 
     * @param conditionName One of SUN, RAIN, CLOUDS or LIGHTNING.
     * @return the drawable for the condition, or null if there is none.
     */
    private final Drawable getSubConditionDrawable(String conditionName) {
    	// Each call builds a new Rect, so the caller may shift the drawable's bounds without
    	// touching mConditionDrawableBounds.
    	Drawable result = null;
    	Rect bounds = null;

    	// conditionName must not be null, since equals() is called on it. Only SUN, RAIN, CLOUDS
    	// and LIGHTNING are handled.
    	if(conditionName.equals(SUN)) {
    		result = mConditionDrawables.get(SUN);
    		bounds = new Rect();
    		bounds.top = 0;
    		bounds.left = 0;
    		bounds.bottom = getIntrinsicIconHeight(SUN);
    		bounds.right = getIntrinsicIconHeight(SUN);
    	} else if(conditionName.equals(RAIN)) {
    		result = mConditionDrawables.get(RAIN);
    		// Works on a copy so the cached rain bounds keep their values. They are read again on
    		// every draw.
    		bounds = new Rect(mConditionDrawableBounds.get(RAIN));
    		// Measures the cached top offset up from the bottom of the cloud icon. Example: clouds
    		// 70 px high give a cached top of round(70 / 3.5) = 20, so the rain starts at 70 - 20
    		// = 50.
    		bounds.top = getIntrinsicIconHeight(CLOUDS) - bounds.top;
    		bounds.bottom = bounds.top + getIntrinsicIconHeight(RAIN);
    		bounds.right = bounds.left + getIntrinsicIconWidth(RAIN);
    	} else if(conditionName.equals(CLOUDS)) {
    		result = mConditionDrawables.get(CLOUDS);
    		bounds = new Rect();
    		bounds.left = 0;
    		bounds.top = 0;
    		bounds.bottom = bounds.top + getIntrinsicIconHeight(CLOUDS);
    		bounds.right = bounds.left + getIntrinsicIconWidth(CLOUDS);
    	} else if(conditionName.equals(LIGHTNING)) {
    		result = mConditionDrawables.get(LIGHTNING);
    		bounds = new Rect(mConditionDrawableBounds.get(LIGHTNING));
    		// Same mirroring as for rain, but with the one-third offset. Example: clouds 60 px
    		// high give a cached top of round(60 / 3.0) = 20, so the lightning starts at 60 - 20 =
    		// 40.
    		bounds.top = getIntrinsicIconHeight(CLOUDS) - bounds.top;
    		bounds.bottom = bounds.top + getIntrinsicIconHeight(LIGHTNING);
    		bounds.right = bounds.left + getIntrinsicIconWidth(LIGHTNING);   		
    	} else {
    		Log.e(TAG, "getSubConditionDrawable(): no drawable for " + conditionName);
    	}
 
    	// set the bounds and make the image fully opaque
    	if(result != null) {
    		// For any other name, result stays null and nothing is set; the method returns null
    		// after logging.
    		result.setBounds(bounds);
        	result.setAlpha(255);
    	}

    	return result;
    } // end getSubConditionDrawable(String conditionName)
   
}
