/*
 * Draws a horizontal progress bar for a deal's sales on top of the usual ImageView content. The
 * top half of the view holds an outlined box with a filled bar, scaled from the current value
 * against the minimum–maximum range. The bottom half shows a left label, a centred status line and
 * a right label. Sizes, colours, labels and the starting range come from XML attributes in the
 * constructor, and init must run after they are read because it copies them into the three Paint
 * objects. setState and setCurrentValue change the numbers and call invalidate so onDraw repaints.
 */
package com.evtelor.spark.modules.deals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evtelor.spark.R;

public class DealsProgressView extends ImageView
{
	/**
	 * Set by setState; onDraw checks tipped before sold out, so a tipped deal never shows the
	 * sold-out text.
	 */
	private boolean mIsTipped;
	private int mTippingPoint;
	private boolean mIsSoldOut;

	private Paint mTextPaint;
	private Paint mIndicatorBarPaint;
	private Paint mBoxOutlinePaint;

	private String mTextLeft;
	private String mTextMiddle;
	private String mTextRight;

	// Color for each element.
	int mBoxColor;
	int mBarColor;
	int mTextColor;
	
	// Thickness of the outline stroke around the box
	private float mStrokeWidth;

	// Pixels to pad the left, right, text.
   private float mLeftPad;
	private float mRightPad;

	// Size of the text.
	private float mFontSize;

	// These define the range for the progress bar.
	private int mMinimumValue;
	private int mMaximumValue;
	private int mCurrentValue;
	
	public int getMinimumValue() 
	{
		return mMinimumValue;
	}

	public void setMinimumValue(int minimumValue) 
	{
		this.mMinimumValue = minimumValue;
	}

	public int getMaximumValue() 
	{
		return mMaximumValue;
	}

	public void setMaximumValue(int maximumValue) 
	{
		this.mMaximumValue = maximumValue;
	}

	public int getCurrentValue() 
	{
		return mCurrentValue;
	}

	public void setCurrentValue(int currentValue) 
	{
		this.mCurrentValue = currentValue;
		// Repaints right away; setMinimumValue and setMaximumValue do not, so their change shows
		// only on the next redraw.
		invalidate();
	}

	public void setState(boolean isTipped, int tippingPoint, boolean isSoldOut, int soldQuantity, int minimumValue)
		{
		mIsTipped = isTipped;
		mMinimumValue = minimumValue;
		mCurrentValue = soldQuantity;
		mIsSoldOut = isSoldOut;
		mTippingPoint = tippingPoint;
		// The bar's full length stands for the tipping point, so it fills the box once
		// soldQuantity reaches tippingPoint.
		mMaximumValue = mTippingPoint;
		invalidate();
		}
	
	public DealsProgressView(Context context, AttributeSet attribset)
	{
		super(context, attribset);
		
	      // Dimensions come back in pixels; when an attribute is missing, the fallbacks 3, 15 and
	      // 2 are used as raw pixels.
	      TypedArray typedArray = context.obtainStyledAttributes(attribset, R.styleable.DealsProgressView);
	         
	       mLeftPad = typedArray.getDimension(R.styleable.DealsProgressView_dpv_left_pad, 3);
	       mRightPad = typedArray.getDimension(R.styleable.DealsProgressView_dpv_right_pad, 3);
	       mFontSize = typedArray.getDimension(R.styleable.DealsProgressView_dpv_font_size, 15);
	       mStrokeWidth = typedArray.getDimension(R.styleable.DealsProgressView_stroke_width, 2);
	       
	       // The left and right labels may be null, in which case onDraw prints the minimum and
	       // maximum numbers instead.
	       mTextLeft = typedArray.getString(R.styleable.DealsProgressView_text_left);
	       mTextMiddle = typedArray.getString(R.styleable.DealsProgressView_text_middle);
	       mTextRight = typedArray.getString(R.styleable.DealsProgressView_text_right);
	       
	       mBoxColor = typedArray.getColor(R.styleable.DealsProgressView_box_color, 0x80f0f0f0);
	       mBarColor = typedArray.getColor(R.styleable.DealsProgressView_bar_color, 0x80ffff00);
	       mTextColor = typedArray.getColor(R.styleable.DealsProgressView_dpv_text_color, 0x80f0f0f0);

	       mMinimumValue = typedArray.getInt(R.styleable.DealsProgressView_minimum_value, 0);       
	       mMaximumValue = typedArray.getInt(R.styleable.DealsProgressView_maximum_value, 100); 
	       mCurrentValue = typedArray.getInt(R.styleable.DealsProgressView_current_value, 50); 
	       
	       // Runs last because the paints copy the colours, stroke width and font size read above.
	       init( context );
	}

	private DealsProgressView(Context context) 
	{
		super(context);
		// This path reads no attributes, so init sees zero in every colour and size field.
		init( context );
	}
	
	private void init( Context c )
	{
		mBoxOutlinePaint = new Paint();
		mBoxOutlinePaint.setColor( mBoxColor );
		mBoxOutlinePaint.setStyle(Paint.Style.STROKE);
		mBoxOutlinePaint.setStrokeWidth(mStrokeWidth);
		
		mIndicatorBarPaint = new Paint();
		mIndicatorBarPaint.setColor( mBarColor );
		mIndicatorBarPaint.setStyle(Paint.Style.FILL);
		
		mTextPaint = new Paint();
		mTextPaint.setColor( mTextColor );
		mTextPaint.setTextSize( mFontSize );
		mTextPaint.setAntiAlias( true );

		}
	
	@Override
	public void onDraw( Canvas canvas )
	{
		// The middle text is rebuilt on every draw from the current state, which replaces any
		// text_middle attribute.
		if ( mIsTipped )
			mTextMiddle = mCurrentValue + this.getResources().getString(R.string.L_deals_bought2);
		else if ( mIsSoldOut )
			{
			mTextMiddle = this.getResources().getString(R.string.L_deals_Sorry) + mCurrentValue + this.getResources().getString(R.string.L_deals_BoughtItsSoldOut);
			}
		else 
			{
			mTextMiddle = mCurrentValue + this.getResources().getString(R.string.L_deals_bought);
			}
		
		int imageWidth = this.getWidth();
		// Only the top half holds the bar; the bottom half is left for the labels.
		int imageHeight = this.getHeight() / 2;

		// Draw the background box
		canvas.drawRect( 0, 0, imageWidth, imageHeight, mBoxOutlinePaint );

		// o/i = ratio ; i/(max-min)*(w-2*pad)
		// Draw the progress bar

		float xPad = 2 * mStrokeWidth;
		// An inset of twice the stroke width on every side keeps the bar inside the outline.
		float yPad = 2 * mStrokeWidth;
		
		// Clip the length of the box to the maximum. 
		float clippedValue = Math.min(mMaximumValue, mCurrentValue);
		
		// Scale the distance across the box.
      float barLen = (clippedValue / ((float)mMaximumValue - mMinimumValue)) * ((float)imageWidth - (2 * xPad));
	      
		canvas.drawRect( xPad, yPad, xPad + barLen, imageHeight - yPad, mIndicatorBarPaint );
		
		// The label baseline sits one line spacing below the box.
		int yPos = imageHeight + (int)mTextPaint.getFontSpacing();
		
		// Draw the custom text string, or draw the values.
		if ( mTextLeft != null )
			canvas.drawText( mTextLeft, 0, yPos, mTextPaint );
		else 
			canvas.drawText( Integer.toString( mMinimumValue ), 0, yPos, mTextPaint );
		
		
		// centerX is the x where the right label starts, so the middle text is centred in the
		// space to its left. Example: width 300 and a 30 px right label give 270, and a 100 px
		// middle text then starts at 135 − 50 = 85.
		int centerX;
		if ( mTextRight == null )
			{ centerX = (imageWidth - (int)mTextPaint.measureText( Integer.toString(mMaximumValue) )); }
		else
			{ centerX = (imageWidth - (int)mTextPaint.measureText( mTextRight )); }
		
		if ( mTextMiddle != null ) 
			{ 
			int nWidth = (int)mTextPaint.measureText(mTextMiddle);
			int xPos = (centerX/2 - nWidth/2);
			// Clamped to 0, so a middle text wider than the space starts at the left edge rather
			// than off screen.
			canvas.drawText( mTextMiddle, (xPos > 0) ? xPos : 0, yPos, mTextPaint );
			}
		else
			{ 
			canvas.drawText( Integer.toString( mCurrentValue ), centerX/2, yPos, mTextPaint );
			}

		if ( mTextRight != null )
			canvas.drawText( mTextRight, centerX, yPos, mTextPaint );
		else 
			canvas.drawText( Integer.toString( mMaximumValue ), centerX, yPos, mTextPaint );
	
		// Called last, so the ImageView's own drawable is painted over the bar and labels.
		super.onDraw( canvas );	
	}
}
