/*
 * Draws a row of equal-width bars along the top of an ImageView, with the bar at the current
 * segment index in yellow and the rest in white, before the image itself is drawn.
 */
package com.evtelor.spark.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwipeIndicator extends ImageView  
{
      private Paint mPaint;
      private int   mNumSegments;
      private int   mCurrentSegment;

      public int getNumSegments() {
          return mNumSegments;
      }

      public void setNumSegments(int numSegments) {
          this.mNumSegments = numSegments;
      }

      public int getCurrentSegment() {
          return mCurrentSegment;
      }

      /**
       * Only this setter triggers a redraw; after setNumSegments, the change shows only once
       * invalidate or setCurrentSegment is called.
       */
      public void setCurrentSegment(int currentSegment) {
          this.mCurrentSegment = currentSegment;
          invalidate();
      }

      public SwipeIndicator(Context context, AttributeSet attrs) {
          super(context, attrs);
          init(context);
      }
      
      public SwipeIndicator(Context context) {
          super(context);
          init(context);
      }
      
      private void init(Context c) {
          mPaint = new Paint();
          mPaint.setColor(Color.RED);
          mPaint.setStrokeWidth(5);
          mPaint.setStyle(Paint.Style.STROKE);
      }
      
      @Override
      public void onDraw(Canvas canvas) {
          if (mNumSegments == 0) return;
          
          int canvasWidth = getWidth();
          int canvasHeight = getHeight();
          // The stroke width follows the view height and the line runs along y = 0, so only the
          // lower half of each stroke lands inside the view.
          mPaint.setStrokeWidth(canvasHeight/2f);
          
          // Example: width 300 with 3 segments gives stepSize 100 and bars from 0 to 95, 100 to
          // 195 and 200 to 295, each followed by a 5-pixel gap. An index outside 0..mNumSegments-1
          // highlights no bar.
          float stepSize = (float)canvasWidth / mNumSegments;  
            
          for (int i = 0; i < mNumSegments; i++) {
              float baseX = i * ((float)canvasWidth / mNumSegments);
              
              if (i != mCurrentSegment) {
                  mPaint.setColor(Color.WHITE);
              }
              else {
                  mPaint.setColor(Color.YELLOW);
              }
              canvas.drawLine(baseX, 0f, baseX+stepSize-5, 0f, mPaint);
          } 
          
          super.onDraw(canvas);
      }
}
