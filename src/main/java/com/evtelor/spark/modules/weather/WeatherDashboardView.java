/*
 * Draws a compact weather strip for one city: a large layered condition icon at the left, then the
 * city name, current temperature and high/low temperatures beside it, then as many small forecast
 * entries as fit across the remaining width. The condition artwork is loaded once into static maps
 * shared by every instance, together with precomputed offsets for the rain, lightning, snow, ice
 * and wind overlays. onDraw maps the city's numeric condition code to a stack of drawables painted
 * back to front, and drawForecastView repeats the same mapping with the small artwork, moved to
 * each forecast's position. Every constructor runs init, which fills those caches before any
 * drawing. Because the cached Drawable objects are shared, each case sets their bounds before
 * painting, and the one path that dims the clouds restores full alpha afterwards. Tapping the view
 * opens the weather details through WeatherModule.
 */
package com.evtelor.spark.modules.weather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evtelor.spark.R;
import com.evtelor.spark.modules.weather.WeatherBugCities.City;
import com.evtelor.spark.modules.weather.WeatherBugCities.City.Forecast;
import com.evtelor.spark.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Shows a much-abbreviated weather display.
 * 
 * 
 */
public class WeatherDashboardView extends View implements View.OnClickListener {
  
  /**
   * Tag passed to every Log call in this class.
   */
  private static final String TAG = "Weather.Dashboard";

  /**
   * Condition names used as keys into the four static drawable and bounds maps and as the
   * arguments of the icon size and sub-condition lookups. A name with no entry in a map makes the
   * intrinsic size getters throw a NullPointerException, because the map returns null.
   */
  public static final String WIND = "WIND";

  public static final String SUN = "SUN";

  public static final String SNOW = "SNOW";

  public static final String RAIN = "RAIN";

  public static final String MOON = "MOON";

  public static final String LIGHTNING = "LIGHTNING";

  public static final String ICE = "ICE";

  public static final String HAZE = "HAZE";

  public static final String FOG = "FOG";

  public static final String CLOUDS = "CLOUDS";

  /** Whether the shared condition drawables have already been loaded. */
  private static boolean sDrawablesAreCached = false;
  
  /** The weather condition code for this dashboard view. */
  private int mWeatherConditionCode;
  
  /** The x-offset by which the condition icons are shifted right. */
  protected int mImageRightOffset = 0;
  
  /** The city name. */
  protected String mCityName = "San Franciscooo";

  protected String mCurrentTemp = "95°F";
  protected String mHiTemp = "105°F";
  protected String mLoTemp = "91°F";
  
  /** The text paint. */
  protected Paint mTextPaint;
  /**
   * Paints for the high (yellow) and low (blue) temperature text, used both beside the large icon
   * and in each forecast. Their sizes are fixed once in init, while mTextPaint's size is set again
   * before each use because it draws text at two sizes.
   */
  protected Paint mHiTempTextPaint;
  protected Paint mLoTempTextPaint;
  
  /** The dimensions for the various text elements. */
  protected float mCityTextSize;
  /**
   * Text sizes already in pixels, taken from XML attributes or scaled from dp by the constructors;
   * mCityTextSize and mCurrentTempTextSize are swapped into mTextPaint as each line of text is
   * drawn.
   */
  protected float mCurrentTempTextSize;
  protected float mWeatherDescriptionTextSize;
  protected float mHiTempTextSize;
  protected float mLoTempTextSize;

  /** The scale to use when converting dp to pixels. */
  protected float mScale;

  /** The actual top baseline on screen. */
  private int mTopTextY;
  
  /** The actual middle baseline on screen. */
  private int mMiddleTextY;
  
  /** The actual bottom baseline on screen. */
  private int mBottomTextY;
  
  /** Map of drawables for the large condition view. */
  protected static Map<String, Drawable> sLgConditionDrawables = new HashMap<String, Drawable>();
  
  /** Map of boundss for the large condition drawables. */
  protected static Map<String, Rect> sLgConditionDrawableBounds = new HashMap<String, Rect>();
  
  /** Map of drawables for the small condition view. */
  protected static Map<String, Drawable> sSmConditionDrawables = new HashMap<String, Drawable>();
  
  /** Map of boundss for the small condition drawables. */
  protected static Map<String, Rect> sSmConditionDrawableBounds = new HashMap<String, Rect>();
  
  /**
   * City whose condition code, name, temperatures and forecast list are drawn. Only the
   * constructor that takes a City sets it here, and onDraw dereferences it without a null check,
   * so while it is null each draw stops inside the catch block and nothing is painted.
   */
  protected City mCity;
  
  /**
   * Create the dashboard view from code.
   * 
   * @param context
   */
  public WeatherDashboardView(Context context) {
    // Code-only constructor. The density must be read before init, because init sizes the view's
    // height in dp through mScale; this constructor leaves every text size at 0, so the paints
    // start with size 0.
    super(context);
    mScale = getContext().getResources().getDisplayMetrics().density;
    init(context);
  }
  
  /**
   * Used when the view is inflated from XML; text sizes come from the WeatherView styleable, with
   * dp defaults scaled by the screen density when an attribute is absent.
   */
  public WeatherDashboardView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Read before the attributes because every fallback text size below multiplies by it.
    mScale = getContext().getResources().getDisplayMetrics().density;

    // Get the attributes that were set in the XML (indices into R.styleable.WeatherView).
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WeatherView);
    // getDimension returns pixels for a set attribute; the fallback is the dp value times density,
    // e.g. 15 dp at density 1.5 gives 22.5 px for the city name.
    mCityTextSize = typedArray.getDimension(R.styleable.WeatherView_city_text_size, 15f * mScale);
    mCurrentTempTextSize = typedArray.getDimension(R.styleable.WeatherView_current_temp_text_size, 16f * mScale);
    mHiTempTextSize = typedArray.getDimension(R.styleable.WeatherView_hi_temp_text_size, 11f * mScale);
    mLoTempTextSize = typedArray.getDimension(R.styleable.WeatherView_lo_temp_text_size, 11f * mScale);
    mWeatherDescriptionTextSize = typedArray.getDimension(R.styleable.WeatherView_weather_description_text_size, 12f * mScale);
    // The TypedArray is recycled once all five sizes are read; init below does not use it.
    typedArray.recycle();
    
    // Runs after the sizes are known, because init copies them into the paints.
    init(context);
  }
  
  /**
   * Builds the view for a known City. The five sizes are given in dp and converted to pixels here,
   * e.g. 11 dp at density 2 becomes 22 px for the high temperature.
   */
  public WeatherDashboardView(final Context context, City city, float cityTextSize, float currentTempTextSize, 
      float hiTempTextSize, float loTempTextSize, float weatherDescriptionTextSize) {
    super(context);
    // Stored before init; init does not read it, but every later onDraw does.
    mCity = city;
    
    mScale = getContext().getResources().getDisplayMetrics().density;
    
    // Each size is multiplied by density before init copies it into a paint, so init must stay the
    // last step.
    mCityTextSize = cityTextSize * mScale;
    mCurrentTempTextSize = currentTempTextSize * mScale;
    mHiTempTextSize = hiTempTextSize * mScale;
    mLoTempTextSize = loTempTextSize * mScale;
    mWeatherDescriptionTextSize = weatherDescriptionTextSize * mScale;
    
    init(context);
  }
  
  public final int getWeatherConditionCode() {
    return mWeatherConditionCode;
  }
  
  /**
   * Shared setup for every constructor: layout params, the three paints, the static drawable cache
   * and the click listener. It must run after mScale and the text sizes are set, since it reads
   * both.
   */
  private void init(final Context context) {
    // Full width and 111 dp tall, e.g. 222 px at density 2. onMeasure defers to View, so this
    // height holds only while these params stay in place and the parent honours them.
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,  (int) (111f*mScale));
    this.setLayoutParams(params);

    // mTextPaint starts at the city size, but onDraw and drawForecastView set its size again
    // before every use, because the same paint draws both the city name and the larger current
    // temperature.
    mTextPaint = new Paint();
    mTextPaint.setColor(this.getResources().getColor(R.color.white));
    mTextPaint.setTextSize(mCityTextSize);
    mTextPaint.setAntiAlias(true);
    mHiTempTextPaint = new Paint();
    // Yellow for high temperatures and blue for low ones, in both the current reading and every
    // forecast.
    mHiTempTextPaint.setColor(this.getResources().getColor(R.color.yellow));
    mHiTempTextPaint.setTextSize(mHiTempTextSize);
    mHiTempTextPaint.setAntiAlias(true);
    mLoTempTextPaint = new Paint();
    mLoTempTextPaint.setColor(this.getResources().getColor(R.color.blue));
    mLoTempTextPaint.setTextSize(mLoTempTextSize);
    mLoTempTextPaint.setAntiAlias(true);
    
    // Loads the shared artwork only for the first instance; later instances reuse the static maps
    // and cached bounds.
    cacheDrawables();
 
    requestLayout();

    // The view handles its own clicks, opening the details screen in onClick.
    setOnClickListener(this);
   }
  
  /**
   * Fills the static large and small drawable maps and computes the cached overlay rectangles,
   * once while the class stays loaded. Every later lookup of a condition name in these maps
   * depends on this having run.
   */
  private void cacheDrawables() {
    if (!sDrawablesAreCached) {
      // Set before loading begins, so the block never runs twice, even if a resource load below
      // throws partway through.
      sDrawablesAreCached = true;
      Log.verbose(TAG, "loading big images");
      // Ten large drawables, one per condition name, keyed by the constants above.
      sLgConditionDrawables.put(SUN, getResources().getDrawable(R.drawable.weather_lg_sun));
      sLgConditionDrawables.put(MOON, getResources().getDrawable(R.drawable.weather_lg_moon));
      sLgConditionDrawables.put(CLOUDS, getResources().getDrawable(R.drawable.weather_lg_clouds));
      sLgConditionDrawables.put(HAZE, getResources().getDrawable(R.drawable.weather_lg_haze));
      sLgConditionDrawables.put(FOG, getResources().getDrawable(R.drawable.weather_lg_fog));
      sLgConditionDrawables.put(RAIN, getResources().getDrawable(R.drawable.weather_lg_rain));
      sLgConditionDrawables.put(SNOW, getResources().getDrawable(R.drawable.weather_lg_snow));
      sLgConditionDrawables.put(ICE, getResources().getDrawable(R.drawable.weather_lg_ice));
      sLgConditionDrawables.put(LIGHTNING, getResources().getDrawable(R.drawable.weather_lg_lightning));
      sLgConditionDrawables.put(WIND, getResources().getDrawable(R.drawable.weather_lg_wind));

      // set bounds for some sub-condition drawables
      int xOrigin, yOrigin;
      // RAIN is centred horizontally within the cloud artwork and placed at 1/3.5 of its height.
      // For clouds 70×60 and rain 30×20 this gives x = 20 and y = round(17.14) = 17, so Rect(20,
      // 17, 50, 37); getLgSubConditionDrawable later flips the top to 60 − 17 = 43.
      xOrigin = (int) Math.round((sLgConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sLgConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round(sLgConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.5);
      sLgConditionDrawableBounds.put(RAIN, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sLgConditionDrawables.get(RAIN).getIntrinsicWidth(), 
              yOrigin + sLgConditionDrawables.get(RAIN).getIntrinsicHeight()));
      xOrigin = (int) Math.round((sLgConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sLgConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
      // LIGHTNING's top uses a third of the cloud height, e.g. 60 px clouds give y = 20.
      yOrigin = (int) Math.round(sLgConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.0);
      sLgConditionDrawableBounds.put(LIGHTNING, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sLgConditionDrawables.get(LIGHTNING).getIntrinsicWidth(), 
              yOrigin + sLgConditionDrawables.get(LIGHTNING).getIntrinsicHeight()));
      // SNOW is centred on the cloud width using its own width, with its top at a third of the
      // cloud height.
      xOrigin = (int) Math.round((sLgConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sLgConditionDrawables.get(SNOW).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round(sLgConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.0);
      sLgConditionDrawableBounds.put(SNOW, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sLgConditionDrawables.get(SNOW).getIntrinsicWidth(), 
              yOrigin + sLgConditionDrawables.get(SNOW).getIntrinsicHeight()));
      xOrigin = (int) Math.round((sLgConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sLgConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
      // ICE sits lower than the other overlays, at half the cloud height, e.g. 60 px clouds give y
      // = 30.
      yOrigin = (int) Math.round(sLgConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 2.0);
      sLgConditionDrawableBounds.put(ICE, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sLgConditionDrawables.get(ICE).getIntrinsicWidth(), 
              yOrigin + sLgConditionDrawables.get(ICE).getIntrinsicHeight()));
      // WIND is centred inside the sun's box on both axes, e.g. an 80×80 sun and 60×40 wind give
      // Rect(10, 20, 70, 60).
      xOrigin = (int) Math.round((sLgConditionDrawables.get(SUN).getIntrinsicWidth() -
          sLgConditionDrawables.get(WIND).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round((sLgConditionDrawables.get(SUN).getIntrinsicHeight() -
          sLgConditionDrawables.get(WIND).getIntrinsicHeight()) / 2.0);
      sLgConditionDrawableBounds.put(WIND, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sLgConditionDrawables.get(WIND).getIntrinsicWidth(), 
              yOrigin + sLgConditionDrawables.get(WIND).getIntrinsicHeight()));
      
      // now do small conditions
      Log.verbose(TAG, "loading small images");
      // The small artwork mirrors the large set key for key, so every condition name has both a
      // large and a small entry.
      sSmConditionDrawables.put(SUN, getResources().getDrawable(R.drawable.weather_sm_sun));
      sSmConditionDrawables.put(MOON, getResources().getDrawable(R.drawable.weather_sm_moon));
      sSmConditionDrawables.put(CLOUDS, getResources().getDrawable(R.drawable.weather_sm_clouds));
      sSmConditionDrawables.put(HAZE, getResources().getDrawable(R.drawable.weather_sm_haze));
      sSmConditionDrawables.put(FOG, getResources().getDrawable(R.drawable.weather_sm_fog));
      sSmConditionDrawables.put(RAIN, getResources().getDrawable(R.drawable.weather_sm_rain));
      sSmConditionDrawables.put(SNOW, getResources().getDrawable(R.drawable.weather_sm_snow));
      sSmConditionDrawables.put(ICE, getResources().getDrawable(R.drawable.weather_sm_ice));
      sSmConditionDrawables.put(LIGHTNING, getResources().getDrawable(R.drawable.weather_sm_lightning));
      sSmConditionDrawables.put(WIND, getResources().getDrawable(R.drawable.weather_sm_wind));

      // set bounds for the sub-condition drawables
      xOrigin = (int) Math.round((sSmConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sSmConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
      // The small offsets use the same ratios as the large ones, so small overlays keep the same
      // relative placement against the small clouds, e.g. 30 px small clouds give a rain top of
      // round(8.57) = 9.
      yOrigin = (int) Math.round(sSmConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.5);
      sSmConditionDrawableBounds.put(RAIN, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sSmConditionDrawables.get(RAIN).getIntrinsicWidth(), 
              yOrigin + sSmConditionDrawables.get(RAIN).getIntrinsicHeight()));
      xOrigin = (int) Math.round((sSmConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sSmConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round(sSmConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.0);
      sSmConditionDrawableBounds.put(LIGHTNING, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sSmConditionDrawables.get(LIGHTNING).getIntrinsicWidth(), 
              yOrigin + sSmConditionDrawables.get(LIGHTNING).getIntrinsicHeight()));
      xOrigin = (int) Math.round((sSmConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sSmConditionDrawables.get(SNOW).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round(sSmConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 3.0);
      sSmConditionDrawableBounds.put(SNOW, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sSmConditionDrawables.get(SNOW).getIntrinsicWidth(), 
              yOrigin + sSmConditionDrawables.get(SNOW).getIntrinsicHeight()));
      xOrigin = (int) Math.round((sSmConditionDrawables.get(CLOUDS).getIntrinsicWidth() -
          sSmConditionDrawables.get(RAIN).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round(sSmConditionDrawables.get(CLOUDS).getIntrinsicHeight() / 2.0);
      sSmConditionDrawableBounds.put(ICE, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sSmConditionDrawables.get(ICE).getIntrinsicWidth(), 
              yOrigin + sSmConditionDrawables.get(ICE).getIntrinsicHeight()));
      xOrigin = (int) Math.round((sSmConditionDrawables.get(SUN).getIntrinsicWidth() -
          sSmConditionDrawables.get(WIND).getIntrinsicWidth()) / 2.0);
      yOrigin = (int) Math.round((sSmConditionDrawables.get(SUN).getIntrinsicHeight() -
          sSmConditionDrawables.get(WIND).getIntrinsicHeight()) / 2.0);
      sSmConditionDrawableBounds.put(WIND, 
          new Rect(xOrigin, yOrigin, 
              xOrigin + sSmConditionDrawables.get(WIND).getIntrinsicWidth(), 
              yOrigin + sSmConditionDrawables.get(WIND).getIntrinsicHeight()));
    }

  }
  
  /**
   * Only delegates to View, so the measured size comes from the parent's specs and the layout
   * params set in init.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
 
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

  }
  
  /**
   * Moves an icon right by xOffset by editing the Rect returned from getBounds in place, without
   * calling setBounds, so it relies on that Rect being the drawable's live bounds. Callers set
   * fresh bounds before each shift, so the offset does not pile up across draws.
   */
  void shiftImageRight(Drawable icon, int xOffset) {
    Rect bounds = icon.getBounds();
    bounds.left += xOffset;
    bounds.right += xOffset;
  }


  /**
   * Paints the large condition stack at the left, then text and forecasts to its right. Any
   * exception, such as a null mCity, a missing cache entry or a short forecast list, is caught and
   * logged, leaving whatever was already painted.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    
    super.onDraw(canvas);
    try {
      City cityToDraw = mCity;
  
      // calculate the y-coords of the 3 lines of text
      mTopTextY = getHeight()/4;
      // Baselines sit at a quarter and a half of the view height, and the bottom one font spacing
      // below the middle, e.g. height 222 gives 55 and 111. The spacing uses mTextPaint's size at
      // this moment, which is whatever size was last set on it.
      mMiddleTextY = getHeight()/2;
      mBottomTextY = mMiddleTextY + (int) mTextPaint.getFontSpacing();
      
      // draw the weather condition icons
      Drawable iconToDraw = null;
      // Reused by several cases below, so each case writes every side it needs before calling
      // setBounds.
      Rect iconBounds = new Rect();
      // Overlap offset for layered icons: a tenth of the large sun width, e.g. 80 px gives 8. The
      // same value moves clouds both right and down, since a positive top places a drawable lower
      // on the canvas.
      int shiftRightOffset = (int) Math.round(getLgIntrinsicIconWidth(SUN)/10.0);
      int shiftUpOffset = shiftRightOffset;
      
      // Codes are grouped into icon stacks. Within each case drawables are painted back to front,
      // so the last one drawn ends up on top, and its right edge later sets where the text begins.
      switch (cityToDraw.condition) {
      
        // The sun alone, anchored at the view's top-left corner, plus any right offset.
        case 0:
        case 7:
        case 10:
        case 37:
        case 65:
        case 69:
        case 76:
        case 77:
        case 999:
          
          iconToDraw = getLgSubConditionDrawable(SUN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Clouds alone at the origin.
        case 1:
        case 13:
        case 21:
        case 25:
        case 28:
        case 36:
          
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.top = 0;
          iconBounds.left = 0;
          iconBounds.bottom = getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Moon at the origin, then clouds offset right and down by shiftRightOffset over it.
        case 2:
        case 16:
        case 35:
        case 70:
        case 71:
        case 72:
          
          iconToDraw = sLgConditionDrawables.get(MOON);
          iconBounds.top = 0;
          iconBounds.left = 0;
          iconBounds.bottom = getLgIntrinsicIconHeight(MOON);
          iconBounds.right = getLgIntrinsicIconWidth(MOON);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Sun at the origin with one cloud offset right and down over it.
        case 3:
        case 64:
        case 66:
        case 67:
        case 75:
          
          iconToDraw = sLgConditionDrawables.get(SUN);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = getLgIntrinsicIconHeight(SUN);
          iconBounds.right = getLgIntrinsicIconWidth(SUN);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // The previous stack plus a second cloud at the origin drawn last. Both clouds are the
        // same Drawable, so only its last bounds remain, and the text starts at the cloud width
        // rather than after the offset cloud.
        case 4:
        case 24:
        case 68:
          
          iconToDraw = sLgConditionDrawables.get(SUN);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = getLgIntrinsicIconHeight(SUN);
          iconBounds.right = getLgIntrinsicIconWidth(SUN);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Rain below the clouds, its top flipped by getLgSubConditionDrawable, then the clouds at
        // the origin painted over it.
        case 5:
        case 14:
        case 81:
        case 82:
        case 83:
        case 88:
        case 89:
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
        case 87:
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
        case 174:
          
          iconToDraw = getLgSubConditionDrawable(RAIN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Rain, lightning, then clouds; each sub-condition call rebuilds bounds and resets alpha
        // to 255, so no earlier state carries over.
        case 6:
        case 22:
        case 18:
        case 107:
        case 106:
        case 105:
        case 147:
        case 30:
          
          iconToDraw = getLgSubConditionDrawable(RAIN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(LIGHTNING);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(CLOUDS);          
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Snow under the clouds, then the clouds at the origin over it.
        case 56:
        case 8:
        case 57:
        case 12:
        case 11:
        case 78:
        case 79:
        case 127:
        case 126:
        case 138:
        case 146:
        case 129:
        case 131:
        case 130:
        case 128:
        case 96:
        case 97:
        case 102:
        case 104:
        case 98:
        case 103:
        case 117:
        case 160:
        case 118:
        case 161:
        case 119:
        case 164:
        case 27:
        case 29:
        case 32:
        case 43:
        case 44:
        case 55:
        case 54:
        case 62:
        case 80:
        case 144:
        case 151:
        case 154:
        case 155:
        case 175:
        case 176:
        case 169:
        case 172:
          
          iconToDraw = sLgConditionDrawables.get(SNOW);
          // Snow gets the same flip as rain: its cached top is subtracted from the cloud height,
          // e.g. 60 − 20 = 40. Working on a copy keeps the shared cached Rect unchanged when its
          // top is rewritten.
          iconBounds = new Rect(sLgConditionDrawableBounds.get(SNOW));
          iconBounds.top = getLgIntrinsicIconHeight(CLOUDS) - iconBounds.top;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(SNOW);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(SNOW);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(CLOUDS);          
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
         
        // Sun, flipped rain, then clouds lowered by shiftUpOffset with no horizontal offset.
        case 38:
        case 41:
        case 108:
        case 109:
        case 110:
        case 148:
        case 52:
          iconToDraw = getLgSubConditionDrawable(SUN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(RAIN);                    
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.left = 0;
          iconBounds.top = shiftUpOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Sun, snow at the origin rather than its cached offset, then clouds offset right and
        // down.
        case 9:
        case 40:
        case 84:
        case 85:
        case 86:
        case 112:
        case 113:
        case 111:
        case 140:
        case 19:
        case 39:
        case 149:
          
          iconToDraw = getLgSubConditionDrawable(SUN);          
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(SNOW);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(SNOW);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(SNOW);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);;
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
       
        // Moon alone at the origin, in a fresh Rect.
        case 17:
        case 31:
        case 33:
        case 74:
          
          iconToDraw = sLgConditionDrawables.get(MOON);;
          iconBounds = new Rect();
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(MOON);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(MOON);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
         
        // Sun, a half-transparent cloud offset right and down, then an opaque cloud whose top is
        // shiftUpOffset above the view's top edge.
        case 23:
          
          iconToDraw = getLgSubConditionDrawable(SUN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconToDraw.setAlpha(127); // draw these clouds at 50% transparancy
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          // Same shared CLOUDS Drawable as the dimmed one above, so its alpha must go back to 255
          // here; otherwise every later plain cloud, in this view and in other instances, would
          // stay dimmed.
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconToDraw.setAlpha(255); // draw these clouds at 100% opaqueness
          iconBounds.top = -shiftUpOffset;
          iconBounds.left = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
        
        // Sun with one cloud offset right and down over it.
        case 26:
          
          iconToDraw = getLgSubConditionDrawable(SUN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          // Alpha is set because the shared CLOUDS drawable may still carry another alpha from an
          // earlier draw.
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconToDraw.setAlpha(255); // draw these clouds at 100% opaqueness
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Moon, a cloud raised above the top edge, then a cloud offset right and down. Both clouds
        // are the one shared Drawable, so each is painted before its bounds change.
        case 34:
        case 73:
          
          iconToDraw = sLgConditionDrawables.get(MOON);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(MOON);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(MOON);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.top = -shiftUpOffset;
          iconBounds.left = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);
          iconBounds.top = shiftUpOffset;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Rain and ice at their cached, unflipped offsets, then clouds at the origin over them.
        case 47:
        case 49:
        case 125:
        case 124:
        case 123:
        case 145:
        case 153:
        case 142:
          
          iconToDraw = sLgConditionDrawables.get(RAIN);
          iconToDraw.setBounds(new Rect(sLgConditionDrawableBounds.get(RAIN)));
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(ICE);
          // Copied so the cached ICE Rect is not changed when this Rect is reused for the clouds
          // below.
          iconBounds = new Rect(sLgConditionDrawableBounds.get(ICE));
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);;
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;

        // Wind alone at its cached position, centred in the sun's box.
        case 50:
        case 158:
          
          iconToDraw = sLgConditionDrawables.get(WIND);
          iconBounds = new Rect(sLgConditionDrawableBounds.get(WIND));
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Fog alone at the origin.
        case 51:
        case 159:
          
          iconToDraw = sLgConditionDrawables.get(FOG);
          iconBounds.left = 0;
          iconBounds.top = 0;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(FOG);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(FOG);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Sun, flipped rain and lightning, then clouds shifted right by shiftRightOffset with
        // their top at 0.
        case 53:
        case 143:
        case 94:
        case 93:
        case 95:
          
          iconToDraw = getLgSubConditionDrawable(SUN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(RAIN);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(LIGHTNING);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = sLgConditionDrawables.get(CLOUDS);;
          iconBounds.top = 0;
          iconBounds.left = shiftRightOffset;
          iconBounds.bottom = iconBounds.top + getLgIntrinsicIconHeight(CLOUDS);
          iconBounds.right = iconBounds.left + getLgIntrinsicIconWidth(CLOUDS);
          iconToDraw.setBounds(iconBounds);
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Ice at its cached offset, then clouds at the origin.
        case 90:
        case 92:
        case 101:
        case 100:
        case 99:
        case 91:
          
          iconToDraw = sLgConditionDrawables.get(ICE);
          // setBounds copies the cached Rect's values into the drawable, so the shift that follows
          // edits the drawable's own bounds and not the cached map entry.
          iconToDraw.setBounds(sLgConditionDrawableBounds.get(ICE));
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          iconToDraw = getLgSubConditionDrawable(CLOUDS);          
          if (mImageRightOffset > 0) {
            shiftImageRight(iconToDraw, mImageRightOffset);
          }
          iconToDraw.draw(canvas);
          break;
          
        // Unlisted codes leave iconToDraw null, so the text and forecasts below are skipped and
        // nothing further is painted.
        default:
          iconToDraw=null;
      }

      // draw the text and the forecasts to the right of the icon
      if (iconToDraw != null) {
        // Forecast icons are placed a quarter of the large sun height below the top, e.g. 80 px
        // gives 20.
        final int iconLgHeight = sLgConditionDrawables.get(SUN).getIntrinsicHeight();
        // Text starts at the right edge of the last icon painted, e.g. 70 px clouds offset by 8
        // start the text at 78, plus mImageRightOffset when it is set.
        int xStart = iconToDraw.getBounds().right;
        
        // city name
        mTextPaint.setTextSize(mCityTextSize);
        canvas.drawText(mCity.city, xStart, mTopTextY, mTextPaint);
        
        // current temperature
        mTextPaint.setTextSize(mCurrentTempTextSize);
        // Current temperature with the unit string appended, drawn at the larger
        // current-temperature size on the middle baseline.
        String temp = WeatherModule.getTemperature(mCity.currentTemp)+WeatherModule.getTemperatureUnitsString();
        canvas.drawText(temp, xStart, mMiddleTextY, mTextPaint);

        // high and low temperatures
        canvas.drawText(WeatherModule.getTemperature(mCity.hiTemp), xStart, mBottomTextY, mHiTempTextPaint);
        // The low temperature starts 5 px after the measured high text, and forecasts start 25 px
        // after the low text, e.g. a 30 px high text at x 78 puts the low at 113.
        xStart = (int)(xStart + mHiTempTextPaint.measureText(WeatherModule.getTemperature(mCity.hiTemp)) + 5);
        canvas.drawText(WeatherModule.getTemperature(mCity.loTemp), xStart, mBottomTextY, mLoTempTextPaint);
        xStart = (int)(xStart + mLoTempTextPaint.measureText(WeatherModule.getTemperature(mCity.loTemp)) + 25);
        
        // draw each forecast, starting with the second entry of the list
        int forecastIndex = 1;
        // Forecast entries 1 and 2 are drawn first, each starting where the previous one's icon
        // ends; entry 0 is never drawn here, and a list with fewer than three entries throws into
        // the catch block.
        int firstLeft = drawForecastView(canvas, mCity.forecastList.get(forecastIndex++), xStart, iconLgHeight / 4);
        xStart = drawForecastView(canvas, mCity.forecastList.get(forecastIndex++), firstLeft, iconLgHeight / 4);
        // The second entry's width is the estimate for every later one, e.g. firstLeft 200 and
        // xStart 290 give 90, so the loop goes on while xStart + 90 < getWidth().
        int forecastWidth = xStart - firstLeft;
        // keep going while another forecast of the same width still fits
        while (xStart + forecastWidth < getWidth()) {
          int top = iconLgHeight / 4;
          Log.verbose(TAG, "drawing forecast view left = "+xStart+" top = "+top);
          // The next position, clamped to the last index. Together with the break below, each
          // remaining entry is drawn once, e.g. with five entries the loop draws entry 3 and then
          // entry 4.
          final int dataIndex = forecastIndex+1 < mCity.forecastList.size() ? forecastIndex+1 : forecastIndex;
          // With exactly three entries and room left, the first pass asks for entry 3 and throws,
          // which the catch block logs after the first two forecasts are painted.
          xStart = drawForecastView(canvas, 
              mCity.forecastList.get(forecastIndex), 
              xStart, 
              top);
          if (forecastIndex == mCity.forecastList.size()-1) {
            break;
          } else {
            forecastIndex = dataIndex;
          }
        }
      }
    } catch (Throwable t) {
       // A failure while drawing is logged rather than rethrown, so a bad City leaves the view
       // partly drawn instead of ending the draw pass with an exception.
       Log.error(TAG, "Problem in onDraw", t);
    }
  }
  
  /**
   * Moves a drawable by (left, top) from the bounds it already has, so callers first set bounds
   * relative to the forecast's own origin; unlike shiftImageRight it passes the result back
   * through setBounds.
   */
  private final void placeForecastIcon(Drawable drawable, int left, int top) {
    Rect bounds = drawable.getBounds();
    bounds.left += left;
    bounds.right += left;
    bounds.top += top;
    bounds.bottom += top;
    drawable.setBounds(bounds);
  }
  
  /**
   * Draw one forecast day (day name, high and low temperatures and the
   * condition icon) starting at {@code xOffset}.
   * 
   * @param canvas
   * @param forecast the forecast to draw
   * @param xOffset the left edge of the forecast
   * @param top the y-offset of the condition icon
   * @return int the right edge of the last icon drawn, or 0 if no icon was drawn
   */
  protected int drawForecastView(Canvas canvas, Forecast forecast, int xOffset, int top) {
    Rect iconBounds = new Rect();
    // Overlap offset for the small stacks: a tenth of the small sun width, e.g. 40 px gives 4.
    int shiftRightOffset = (int) Math.round(getSmIntrinsicIconWidth(SUN)/10.0);
    int shiftUpOffset = shiftRightOffset;
    final int iconSmHeight =   sSmConditionDrawables.get(SUN).getIntrinsicHeight();

    // draw the day name
    mTextPaint.setTextSize(mCityTextSize);
    // Day label from WeatherModule, drawn with mTextPaint at the city size, which this method sets
    // itself because onDraw last left the paint at the current-temperature size.
    String text = WeatherModule.getInstance().getL10Day(forecast.day);
    canvas.drawText(text, xOffset, mMiddleTextY, mTextPaint);
    canvas.drawText(WeatherModule.getTemperature(forecast.high), 
        xOffset, 
        mBottomTextY, 
        mHiTempTextPaint);
    // Low temperature 5 px after the measured high text, the same spacing as beside the large
    // icon.
    int loTempLeft = (int)(xOffset + mHiTempTextPaint.measureText(
        WeatherModule.getTemperature(forecast.high)) + 5);
    canvas.drawText(WeatherModule.getTemperature(forecast.low), 
        loTempLeft, 
        mBottomTextY, 
        mLoTempTextPaint);
    // The icon's left edge depends on the day-name width alone, not on the temperature text drawn
    // below it.
    xOffset = (int)(xOffset + mTextPaint.measureText(text));
 
    // draw the weather condition icon
    Drawable icon = null;
    // Same code groups and stacks as onDraw, drawn with the small artwork. Each icon is first
    // positioned relative to (0, 0) and then moved to (xOffset, top) by placeForecastIcon.
    switch (forecast.condition) {
      
    case 0:
    case 7:
    case 10:
    case 37:
    case 65:
    case 69:
    case 76:
    case 77:
    case 999:
      
      // getSmSubConditionDrawable resets bounds to the origin first, so the move does not pile up
      // across forecasts that share this one Drawable.
      icon = getSmSubConditionDrawable(SUN);
      placeForecastIcon(icon, xOffset, top);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      icon.draw(canvas);
      break;
      
    case 1:
    case 13:
    case 21:
    case 25:
    case 28:
    case 36:
      
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = 0;
      iconBounds.left = 0;
      iconBounds.bottom = getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      placeForecastIcon(icon, xOffset, top);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      icon.draw(canvas);
      break;
      
    case 2:
    case 16:
    case 35:
    case 70:
    case 71:
    case 72:
      
      icon = sSmConditionDrawables.get(MOON);
      iconBounds.top = 0;
      iconBounds.left = 0;
      iconBounds.bottom = getSmIntrinsicIconHeight(MOON);
      iconBounds.right = getSmIntrinsicIconWidth(MOON);
      icon.setBounds(iconBounds);
      // Shifting before or after placeForecastIcon gives the same bounds, since both only add
      // offsets.
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 3:
    case 64:
    case 66:
    case 67:
    case 75:
      
      icon = sSmConditionDrawables.get(SUN);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = getSmIntrinsicIconHeight(SUN);
      iconBounds.right = getSmIntrinsicIconWidth(SUN);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 4:
    case 24:
    case 68:
      
      icon = sSmConditionDrawables.get(SUN);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = getSmIntrinsicIconHeight(SUN);
      iconBounds.right = getSmIntrinsicIconWidth(SUN);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      // The second cloud reuses the same Drawable, so the offset cloud is painted before these
      // bounds replace it; the returned right edge comes from this last cloud.
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 5:
    case 14:
    case 81:
    case 82:
    case 83:
    case 88:
    case 89:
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
    case 87:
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
    case 174:
      
      // Rain flipped below the small clouds, then the clouds at the forecast's origin over it.
      icon = getSmSubConditionDrawable(RAIN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 6:
    case 22:
    case 18:
    case 107:
    case 106:
    case 105:
    case 147:
    case 30:
      
      icon = getSmSubConditionDrawable(RAIN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(LIGHTNING);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(CLOUDS);          
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 56:
    case 8:
    case 57:
    case 12:
    case 11:
    case 78:
    case 79:
    case 127:
    case 126:
    case 138:
    case 146:
    case 129:
    case 131:
    case 130:
    case 128:
    case 96:
    case 97:
    case 102:
    case 104:
    case 98:
    case 103:
    case 117:
    case 160:
    case 118:
    case 161:
    case 119:
    case 164:
    case 27:
    case 29:
    case 32:
    case 43:
    case 44:
    case 55:
    case 54:
    case 62:
    case 80:
    case 144:
    case 151:
    case 154:
    case 155:
    case 175:
    case 176:
    case 169:
    case 172:
      
      icon = sSmConditionDrawables.get(SNOW);
      // Snow flip as in onDraw, done on a copy of the cached small Rect so the cache stays
      // unchanged.
      iconBounds = new Rect(sSmConditionDrawableBounds.get(SNOW));
      iconBounds.top = getSmIntrinsicIconHeight(CLOUDS) - iconBounds.top;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(SNOW);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(SNOW);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      // Logs the final snow and cloud bounds at verbose level after placement.
      Rect r = icon.getBounds();
      Log.verbose(TAG, "drawing SNOW left = "+r.left+" top = "+r.top+" right = "+r.right+" bottom = "+r.bottom);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(CLOUDS);          
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      r = icon.getBounds();
      Log.verbose(TAG, "drawing CLOUDS left = "+r.left+" top = "+r.top+" right = "+r.right+" bottom = "+r.bottom);
      icon.draw(canvas);
      break;
      
    case 38:
    case 41:
    case 108:
    case 109:
    case 110:
    case 148:
    case 52:
      icon = getSmSubConditionDrawable(SUN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(RAIN);                    
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.left = 0;
      iconBounds.top = shiftUpOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 9:
    case 40:
    case 84:
    case 85:
    case 86:
    case 112:
    case 113:
    case 111:
    case 140:
    case 19:
    case 39:
    case 149:
      
      icon = getSmSubConditionDrawable(SUN);          
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(SNOW);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(SNOW);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(SNOW);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 17:
    case 31:
    case 33:
    case 74:
      
      icon = sSmConditionDrawables.get(MOON);
      iconBounds = new Rect();
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(MOON);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(MOON);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 23:
      
      icon = getSmSubConditionDrawable(SUN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      icon.setAlpha(127); // draw these clouds at 50% transparancy
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      // Restores full opacity on the shared small CLOUDS Drawable before the next cloud and before
      // every later user of it.
      icon = sSmConditionDrawables.get(CLOUDS);
      icon.setAlpha(255); // draw these clouds at 100% opaqueness
      iconBounds.top = -shiftUpOffset;
      iconBounds.left = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
    
    case 26:
      
      icon = getSmSubConditionDrawable(SUN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      icon.setAlpha(255); // draw these clouds at 100% opaqueness
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 34:
    case 73:
      
      icon = sSmConditionDrawables.get(MOON);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(MOON);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(MOON);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = -shiftUpOffset;
      iconBounds.left = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);
      iconBounds.top = shiftUpOffset;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 47:
    case 49:
    case 125:
    case 124:
    case 123:
    case 145:
    case 153:
    case 142:
      
      icon = sSmConditionDrawables.get(RAIN);
      Rect rain = sSmConditionDrawableBounds.get(RAIN);
      // setBounds copies the cached RAIN Rect's values, so the shift and move that follow leave
      // the cached Rect itself unchanged.
      icon.setBounds(rain);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(ICE);
      // Copied because this Rect is rewritten below for the clouds.
      Rect ice = new Rect(sSmConditionDrawableBounds.get(ICE));
      icon.setBounds(ice);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);;
      ice.left = 0;
      ice.top = 0;
      ice.bottom = ice.top + getSmIntrinsicIconHeight(CLOUDS);
      ice.right = ice.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(ice);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;

    case 50:
    case 158:
      
      icon = sSmConditionDrawables.get(WIND);
      iconBounds = sSmConditionDrawableBounds.get(WIND);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 51:
    case 159:
      
      icon = sSmConditionDrawables.get(FOG);
      iconBounds.left = 0;
      iconBounds.top = 0;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(FOG);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(FOG);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 53:
    case 94:
    case 93:
    case 95:
    case 143:
      
      icon = getSmSubConditionDrawable(SUN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(RAIN);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(LIGHTNING);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = sSmConditionDrawables.get(CLOUDS);;
      iconBounds.top = 0;
      iconBounds.left = shiftRightOffset;
      iconBounds.bottom = iconBounds.top + getSmIntrinsicIconHeight(CLOUDS);
      iconBounds.right = iconBounds.left + getSmIntrinsicIconWidth(CLOUDS);
      icon.setBounds(iconBounds);
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    case 90:
    case 92:
    case 101:
    case 100:
    case 99:
    case 91:
      
      icon = sSmConditionDrawables.get(ICE);
      icon.setBounds(sSmConditionDrawableBounds.get(ICE));
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      icon = getSmSubConditionDrawable(CLOUDS);          
      if (mImageRightOffset > 0) {
        shiftImageRight(icon, mImageRightOffset);
      }
      placeForecastIcon(icon, xOffset, top);
      icon.draw(canvas);
      break;
      
    default:
      icon = null;
    }
    
    // Returns the right edge of the last drawable painted, which onDraw uses as the next
    // forecast's left edge; an unlisted code returns 0, so the next forecast starts at the view's
    // left edge.
    return icon != null ? icon.getBounds().right : 0;
  }
  
  /**
   * Intrinsic width of a cached large drawable; a name with no entry throws a
   * NullPointerException, since the map returns null.
   */
  public final int getLgIntrinsicIconWidth(String weatherCondition) {
    return sLgConditionDrawables.get(weatherCondition).getIntrinsicWidth();
  }
  
  public final int getLgIntrinsicIconHeight(String weatherCondition) {
    return sLgConditionDrawables.get(weatherCondition).getIntrinsicHeight();
  }
  
  /**
   * Initializes and returns a drawable based on one of the sub-condition icons.
   *
   * @param conditionName
   * @return Drawable
   */
  private final Drawable getLgSubConditionDrawable(String conditionName) {
    // Bounds are rebuilt on every call and alpha forced to 255, so the returned shared Drawable is
    // ready to draw whatever an earlier case left on it.
    Drawable drawable = null;
    Rect bounds = null;

    // SUN and CLOUDS are anchored at the origin.
    if (conditionName.equals(SUN)) {
      drawable = sLgConditionDrawables.get(SUN);
      bounds = new Rect();
      bounds.top = 0;
      bounds.left = 0;
      bounds.bottom = getLgIntrinsicIconHeight(SUN);
      bounds.right = getLgIntrinsicIconHeight(SUN);
    } else if (conditionName.equals(RAIN)) {
      drawable = sLgConditionDrawables.get(RAIN);
      bounds = new Rect(sLgConditionDrawableBounds.get(RAIN));
      // RAIN and LIGHTNING keep their cached horizontal origin, but the cached top is flipped
      // against the cloud height, e.g. clouds 60 px and cached rain top 17 give top 43 and, for 20
      // px rain, bottom 63.
      bounds.top = getLgIntrinsicIconHeight(CLOUDS) - bounds.top;
      bounds.bottom = bounds.top + getLgIntrinsicIconHeight(RAIN);
      bounds.right = bounds.left + getLgIntrinsicIconWidth(RAIN);
    } else if (conditionName.equals(CLOUDS)) {
      drawable = sLgConditionDrawables.get(CLOUDS);
      bounds = new Rect();
      bounds.left = 0;
      bounds.top = 0;
      bounds.bottom = bounds.top + getLgIntrinsicIconHeight(CLOUDS);
      bounds.right = bounds.left + getLgIntrinsicIconWidth(CLOUDS);
    } else if (conditionName.equals(LIGHTNING)) {
      drawable = sLgConditionDrawables.get(LIGHTNING);
      bounds = new Rect(sLgConditionDrawableBounds.get(LIGHTNING));
      bounds.top = getLgIntrinsicIconHeight(CLOUDS) - bounds.top;
      bounds.bottom = bounds.top + getLgIntrinsicIconHeight(LIGHTNING);
      bounds.right = bounds.left + getLgIntrinsicIconWidth(LIGHTNING);
    } else {
      // Any other name logs a warning and returns null; callers here pass only SUN, RAIN, CLOUDS
      // or LIGHTNING and call draw on the result directly.
      Log.warn(TAG, 
          "getLgSubConditionDrawable(): no drawable for "+conditionName);
    }

    // Each branch that assigns drawable also builds bounds, so setBounds never receives null here.
    if (drawable != null) {
      drawable.setBounds(bounds);
      drawable.setAlpha(255);
    }

    return drawable;
  
  }
  
  /**
   * Intrinsic width of a cached small drawable; a name with no entry throws a
   * NullPointerException.
   */
  public final int getSmIntrinsicIconWidth(String weatherCondition) {
    return sSmConditionDrawables.get(weatherCondition).getIntrinsicWidth();
  }
  
  public final int getSmIntrinsicIconHeight(String weatherCondition) {
    return sSmConditionDrawables.get(weatherCondition).getIntrinsicHeight();
  }
  
  /**
   * Initializes and returns a drawable based on one of the sub-condition icons.
   *
   * @param conditionName
   * @return Drawable
   */
  private final Drawable getSmSubConditionDrawable(String conditionName) {
    // Small-artwork counterpart of getLgSubConditionDrawable, with the same branches, flips and
    // alpha reset but using the small maps, e.g. small clouds 30 px and a cached rain top 9 give a
    // top of 21.
    Drawable drawable = null;
    Rect bounds = null;

    if (conditionName.equals(SUN)) {
      drawable = sSmConditionDrawables.get(SUN);
      bounds = new Rect();
      bounds.top = 0;
      bounds.left = 0;
      bounds.bottom = getSmIntrinsicIconHeight(SUN);
      bounds.right = getSmIntrinsicIconHeight(SUN);
    } else if (conditionName.equals(RAIN)) {
      drawable = sSmConditionDrawables.get(RAIN);
      bounds = new Rect(sSmConditionDrawableBounds.get(RAIN));
      bounds.top = getSmIntrinsicIconHeight(CLOUDS) - bounds.top;
      bounds.bottom = bounds.top + getSmIntrinsicIconHeight(RAIN);
      bounds.right = bounds.left + getSmIntrinsicIconWidth(RAIN);
    } else if (conditionName.equals(CLOUDS)) {
      drawable = sSmConditionDrawables.get(CLOUDS);
      bounds = new Rect();
      bounds.left = 0;
      bounds.top = 0;
      bounds.bottom = bounds.top + getSmIntrinsicIconHeight(CLOUDS);
      bounds.right = bounds.left + getSmIntrinsicIconWidth(CLOUDS);
    } else if (conditionName.equals(LIGHTNING)) {
      drawable = sSmConditionDrawables.get(LIGHTNING);
      bounds = new Rect(sSmConditionDrawableBounds.get(LIGHTNING));
      bounds.top = getSmIntrinsicIconHeight(CLOUDS) - bounds.top;
      bounds.bottom = bounds.top + getSmIntrinsicIconHeight(LIGHTNING);
      bounds.right = bounds.left + getSmIntrinsicIconWidth(LIGHTNING);
    } else {
      // Unhandled names log a warning and return null, as in the large version.
      Log.warn(TAG, 
          "getSmSubConditionDrawable(): no drawable for "+conditionName);
    }

    if (drawable != null) {
      drawable.setBounds(bounds);
      drawable.setAlpha(255);
    }

    return drawable;
  
  }
  
  /**
   * Handle click event on this view by opening the weather details.
   * 
   */
  @Override
  public void onClick(View v) {
    // Opens the details screen through the WeatherModule singleton, using the clicked view's
    // Context; any failure, including a null module view, is logged and not rethrown.
    Log.debug(TAG, "WeatherDashboardView.onClick()");
    try {
      WeatherModule.getInstance().mWeatherModuleView.launchDetailsActivity(v.getContext());
    } catch (Throwable t) {
      Log.error(TAG, "Weather onClick", t);
    }
  }

}
