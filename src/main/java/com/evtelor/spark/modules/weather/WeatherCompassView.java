/*
 * Draws a wind compass from three parts: a fixed dial image, one arrow cropped from a strip of
 * direction indicators, and the wind speed as two centred text lines. The constructor picks a
 * placement table and text paint by screen density, then loads both drawables. The dial's
 * intrinsic size drives both measuring and drawing. setCompass folds a sixteen-point direction
 * into one of eight table keys and stores the speed, and onDraw reads that state to crop and place
 * the matching slice. setCompass does not request a redraw itself.
 */
package com.evtelor.spark.modules.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WeatherCompassView extends View {
    private static final String TAG = "Weather.Compass";
    /**
     * Sixteen compass-point labels accepted by setCompass; only N, NE, E, SE, S, SW, W and NW are
     * keys of the placement table.
     */
    public static final String N = "N";
    public static final String NNE = "NNE";
    public static final String NE = "NE";
    public static final String ENE = "ENE";
    public static final String E = "E";
    public static final String ESE = "ESE";
    public static final String SE = "SE";
    public static final String SSE = "SSE";
    public static final String S = "S";
    public static final String SSW = "SSW";
    public static final String SW = "SW";
    public static final String WSW = "WSW";
    public static final String W = "W";
    public static final String WNW = "WNW";
    public static final String NW = "NW";
    public static final String NNW = "NNW";

    protected String mViewSize;
    protected Drawable mCompassDrawable;
    /**
     * Must be a BitmapDrawable because drawDirection crops its underlying bitmap; every slice is
     * cut from y = 0 and addressed only by horizontal offset.
     */
    protected BitmapDrawable mCompassDirectionDrawable;
    /**
     * Intrinsic size of the dial drawable, used both as the preferred measured size and as the
     * dial's drawing bounds.
     */
    protected int mWidth;
    protected int mHeight;
    protected int mImageRightOffset = 0;
    /**
     * Height of each indicator slice and the centre coordinate for the speed text, both set per
     * density in the constructor.
     */
    protected int mIndicatorH;
    protected int mCenter;
    /**
     * Null until setCompass runs; afterwards one of the eight table keys or an empty string, since
     * setCompass never stores null.
     */
    protected String mWindDirection = null;
    /**
     * -1 means no speed has been set, and onDraw then skips the speed text.
     */
    protected int mWindSpeed = -1;
    protected Paint mPaint;

    /**
     * Maps each of the eight direction keys to where its slice is cut from the indicator strip and
     * where it is drawn on the dial.
     */
    protected Map<String, WindDirectionDisplayDetails> mWindDirectionDisplayDetails = 
            new HashMap<String, WindDirectionDisplayDetails>();
        
    /**
     * Holds the on-view position (mX, mY) and the horizontal slice of the indicator bitmap
     * (mXOffset, mWidth) for one direction.
     */
    private class WindDirectionDisplayDetails {
        public int mX;
        public int mY;
        public int mXOffset;
        public int mWidth;

        public WindDirectionDisplayDetails(int posX, int posY, int offsetX, int width) {
            mX = posX;
            mY = posY;
            mXOffset = offsetX;
            mWidth = width;
        }
        
    }
    
    /**
     * Reduces a sixteen-point label to the eight table keys: cardinal points stay as they are, and
     * each intercardinal absorbs its two neighbours, so SSE, SE and ESE all become SE. Null or any
     * unrecognised label, including lower-case input, yields an empty string; that string has no
     * table entry, so drawDirection only logs an error for it.
     */
    protected final String compressDirection(String dirIn) {
        if (dirIn == null) {
            return "";
        }
        if (dirIn.equals(S)) {
            return S;
        }
        if (dirIn.equals(SSE) || dirIn.equals(SE) || dirIn.equals(ESE)) {
            return SE;
        }
        if (dirIn.equals(E)) {
            return E;
        }
        if (dirIn.equals(NNE) || dirIn.equals(NE) || dirIn.equals(ENE)) {
            return NE;
        }
        if (dirIn.equals(N)) {
            return N;
        }
        if (dirIn.equals(NNW) || dirIn.equals(NW) || dirIn.equals(WNW)) {
            return NW;
        }
        if (dirIn.equals(W)) {
            return W;
        }
        if (dirIn.equals(WSW) || dirIn.equals(SW) || dirIn.equals(SSW)) {
            return SW;
        }
        return "";
    }
    
    /**
     * Reads the dial's intrinsic size and the indicator strip; the cast throws ClassCastException
     * if the indicator resource is not a bitmap drawable.
     */
    private void initWeatherCompassView() {
        mCompassDrawable = getResources().getDrawable(R.drawable.weather_compass);

        mWidth = mCompassDrawable.getIntrinsicWidth();
        mHeight = mCompassDrawable.getIntrinsicHeight();
        
        mCompassDirectionDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.weather_compass_indicators);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the dial's intrinsic width, and UNSPECIFIED
     * uses the intrinsic width as is; for example, an intrinsic width of 116 under AT_MOST 100
     * measures 100.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
 
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mWidth;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Same rules as measureWidth, applied to the dial's intrinsic height.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
 
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mHeight;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Stores state only and does not call invalidate, so the caller must trigger a redraw to see
     * the change; the speed is kept in mph and converted at draw time.
     */
    public void setCompass(String windDirection, int windSpeedMph) {
        mWindDirection = compressDirection(windDirection);
        mWindSpeed = windSpeedMph;
    }
    
    protected void drawDirection(String direction, Canvas canvas) {
        Bitmap indimage = mCompassDirectionDrawable.getBitmap();
        WindDirectionDisplayDetails details = mWindDirectionDisplayDetails.get(direction);
        if (details != null) {
            // Clamps the slice to the bitmap's right edge so createBitmap stays within bounds:
            // with offset 251 and width 39 on a 280-pixel-wide strip, 290 is not below 280, so w
            // becomes 280 - 251 = 29.
            int w = (details.mXOffset + details.mWidth < indimage.getWidth()) ? details.mWidth : indimage.getWidth() - details.mXOffset;
            // Likewise caps the slice height at the strip's own height.
            int h = mIndicatorH > indimage.getHeight() ? indimage.getHeight() : mIndicatorH;
            // A new cropped bitmap is allocated on every draw.
            Bitmap cropped = Bitmap.createBitmap(indimage, details.mXOffset, 0, w, h);
            canvas.drawBitmap(cropped, details.mX, details.mY, null);
        } else {
            Log.error(TAG, "WeatherCompassView: no drawable for: " + direction);
        }        
    }
    
    /**
     * The speed is treated as mph; when the module's temperature units are not Fahrenheit it is
     * multiplied by 1.609344 and truncated, so 23 mph shows as 37 kph. The number's baseline sits
     * half a text height above mCenter and the unit's half a text height below, both centred on
     * mCenter; at text size 15 and mCenter 58 the baselines fall at 50.5 and 65.5.
     */
    protected void drawWindSpeed(Canvas canvas) {
        float textHeight = mPaint.getTextSize();
        String windSpeed;
        String windSpeedSuffix;
        if (WeatherModule.getTemperatureUnits() == WeatherModule.FAHRENHEIT) {
            windSpeed = Integer.toString(mWindSpeed);
            windSpeedSuffix = "mph";
        } else {
            windSpeed = Integer.toString((int) (mWindSpeed * 1.609344f));
            windSpeedSuffix = "kph";
        }
        float textWidth = mPaint.measureText(windSpeed);
        canvas.drawText(windSpeed, mCenter - textWidth/2, mCenter - textHeight/2, mPaint);
        textWidth = mPaint.measureText(windSpeedSuffix);
        canvas.drawText(windSpeedSuffix, mCenter - textWidth/2, mCenter + textHeight/2, mPaint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // first draw the compass...
        mCompassDrawable.setBounds(0, 0, mWidth, mHeight);
        mCompassDrawable.draw(canvas);

        // then add an indicator for the current wind direction...
        if (mWindDirection != null) {
            drawDirection(mWindDirection, canvas);
        }
        
        // Skipped while the speed holds any negative value, including the initial -1; zero and
        // above are drawn.
        if (mWindSpeed > -1) {
            drawWindSpeed(canvas);            
        }
    }
    
    private WeatherCompassView(Context context) {
        super(context);
    }

    /**
     * Inflation constructor: builds a yellow, 15-pixel, anti-aliased text paint, chooses the
     * indicator height, centre and placement table by density, then loads the drawables.
     */
    public WeatherCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setTextSize(15);
        mPaint.setColor(getResources().getColor(R.color.yellow));
        mPaint.setAntiAlias(true);
        float density = getContext().getResources().getDisplayMetrics().density;
        // Densities above 1.0 get the larger table; both tables use the same eight keys, so
        // compressDirection's output finds an entry in either.
        if (density > 1.0) {
            mIndicatorH = 43;
            mCenter = 58;
                // offsets into the overall bitmap...                      display x,y    offset width
            mWindDirectionDisplayDetails.put(N,  new WindDirectionDisplayDetails( 37,  3,   0, 42));
            mWindDirectionDisplayDetails.put(NE, new WindDirectionDisplayDetails( 69,  7,  42, 40));
            mWindDirectionDisplayDetails.put(E,  new WindDirectionDisplayDetails( 88, 36,  82, 25));
            mWindDirectionDisplayDetails.put(SE, new WindDirectionDisplayDetails( 70, 68, 107, 39));
            mWindDirectionDisplayDetails.put(S,  new WindDirectionDisplayDetails( 37, 88, 146, 42));
            mWindDirectionDisplayDetails.put(SW, new WindDirectionDisplayDetails(  7, 69, 188, 39));
            mWindDirectionDisplayDetails.put(W,  new WindDirectionDisplayDetails(  3, 36, 227, 24));
            mWindDirectionDisplayDetails.put(NW, new WindDirectionDisplayDetails(  7,  7, 251, 39));
        } else {
            mIndicatorH = 29;
            mCenter = 43;
            mWindDirectionDisplayDetails.put(N,  new WindDirectionDisplayDetails( 29,  3,   0, 28));
            mWindDirectionDisplayDetails.put(NE, new WindDirectionDisplayDetails( 51,  6,  29, 28));
            mWindDirectionDisplayDetails.put(E,  new WindDirectionDisplayDetails( 64, 27,  57, 18));
            mWindDirectionDisplayDetails.put(SE, new WindDirectionDisplayDetails( 52, 50,  75, 27));
            mWindDirectionDisplayDetails.put(S,  new WindDirectionDisplayDetails( 29, 63, 102, 28));
            mWindDirectionDisplayDetails.put(SW, new WindDirectionDisplayDetails(  6, 50, 130, 28));
            mWindDirectionDisplayDetails.put(NW, new WindDirectionDisplayDetails(  6,  6, 176, 28));
            mWindDirectionDisplayDetails.put(W,  new WindDirectionDisplayDetails(  3, 27, 158, 18));
        }
        // Runs after the tables are filled, so a view inflated from layout has its drawables and
        // intrinsic size before its first measure.
        initWeatherCompassView();
    }

}
