/*
 * Draws a block of text that wraps around an optional drawable pinned to the top-left or top-right
 * corner, or around no image. onDraw first builds word-break offsets from the text. renderText
 * then draws the image and either replays cached line positions or lays the lines out greedily,
 * putting as many words on each line as fit and splitting or truncating a word too long for any
 * line. Settings come from the TextWrappedImageView styleable attributes or from the setters. The
 * break and line caches persist across draws, so clearLineBreaks must be called before changed
 * text, image or size can take effect.
 */
package com.evtelor.spark.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 * Text Wrapped Image View is a customized view which will contain both text & an image. The text (usually a listing under a header) wraps itself around an image/logo.
 */

public class TextWrappedImageView extends ImageView {
    
    // Member vars for styleable
    private String mImageLocationString;
    private CharSequence mText;
    private Drawable mDrawable;
    private int mImageHeight, mImageWidth;
    private int mTextColor;
    private float mImageTopPad = 15f;
    /**
     * A value of zero or below means the paint's font spacing is used; the first layout pass
     * replaces it with that spacing, truncated to whole pixels.
     */
    private float mLineSpacing;
    private float mRightPad;
    private float mLeftPad;
    private float mFontSize;
    
    private Paint mTextPaint;
    /**
     * Character offsets into mText where lines may break, built once by computeWordBreaks.
     * mLinePositions caches each laid-out line so later draws skip layout; neither list is reset
     * by setText or by a size change.
     */
    private List<Integer> mWordBreaks = new ArrayList<Integer>();
    private List<TextLinePosition> mLinePositions = new ArrayList<TextLinePosition>();
    
    private static final String TAG = "TextWrappedImageView";

    public static final String IMAGE_LOCATION_TOPLEFT = "TL";
    public static final String IMAGE_LOCATION_TOPRIGHT = "TR";
    public static final String IMAGE_LOCATION_NONE = "NI";
    
    /**
     * Call after changing the text, image or size so the next onDraw recomputes the breaks and the
     * layout.
     */
    public void clearLineBreaks() {
        mWordBreaks.clear();
        mLinePositions.clear();
    }
    
    public void setText(String s) {
        mText = s;
    }
    
    public String getText() {
        return (String) mText;
    }
    
    public void setImageBounds(int width, int height) {
        this.mImageHeight = height;
        this.mImageWidth = width;
    }
    
    /**
     * A null location means no image. An unknown key is logged and the previous location is kept.
     */
    public void setImageLocation(String location) {
        if (location == null) {
            location = IMAGE_LOCATION_NONE;
        }
        if(location.equals(IMAGE_LOCATION_TOPLEFT) || location.equals(IMAGE_LOCATION_TOPRIGHT) || location.equals(IMAGE_LOCATION_NONE)){
            this.mImageLocationString = location;
        }
        else {
            Log.error(TAG, "TextWrappedImageView::setImageLocation() invalid location key: " + location);
        }
    }
    
    public String getImageLocation() {
        return this.mImageLocationString;
    }
    
    public void setImage(Drawable dr) {
        mDrawable = dr;
    }
    
    public Drawable getImage() {
        return mDrawable;
    }
    
    public TextWrappedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index within the styleable: 0 drawable, 1 location, 2 text, 3
        // color, 4 and 5 left and right padding, 6 line spacing, 7 font size, 8 and 9 image height
        // and width. A line spacing of -1 defers to the font spacing at layout time.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TextWrappedImageView);
        String location = styledAttrs.getString(1);
        setImageLocation(location);
        mLeftPad = styledAttrs.getDimension(4, 19.0f);
        mRightPad = styledAttrs.getDimension(5, 19.0f);
        mFontSize = styledAttrs.getDimension(7, 37.0f);
        // Zero image dimensions fall back to the drawable's intrinsic size in renderText.
        mImageHeight = (int) styledAttrs.getDimension(8, 0.0f);
        mImageWidth = (int) styledAttrs.getDimension(9, 0.0f);
          
        mLineSpacing = styledAttrs.getDimension(6, -1.0f);
        mText = styledAttrs.getString(2);
        Drawable dr = styledAttrs.getDrawable(0);
        setImage(dr);
        mTextColor = styledAttrs.getColor(3, 0x80f0f0f0);
        styledAttrs.recycle();
          
        mTextPaint = new Paint();
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setAntiAlias(true);
    }

    /**
     * Takes the attribute constructor's defaults, so the view draws like one from a layout.
     */
    public TextWrappedImageView(Context context) {
        this(context, null);
    }
      
    /**
     * Example: "ab cd-ef" gives [0, 2, 5, 8], which are the start, the space at 2, the hyphen at 5
     * and the end. Empty text yields just [0]. A non-empty list is kept as is, so this runs once
     * until clearLineBreaks.
     */
    private final void computeWordBreaks(CharSequence text) {
        if (mWordBreaks.size() > 0) return;
        if (text == null) return;
        int numBreaks = 0;
        mWordBreaks.add(0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == '-') {                   
                mWordBreaks.add(i);
                numBreaks++;
            }
        }
        if (text.length() > 0) {
            mWordBreaks.add(text.length());
        }
        return;
    }

    /**
     * Break offsets point at the separator itself, so a line that starts on whitespace skips it
     * while a hyphen is kept. For "ab cd-ef", the split at 5 draws "ab cd" and then "-ef".
     */
    private final void renderTextLine(Canvas canvas, Paint paint, CharSequence text, int firstBreak, int lastBreak, int x, int y) {
        char firstChar = text.charAt(firstBreak);
        int adjustedFirstBreak = Character.isWhitespace(firstChar) ? firstBreak+1 : firstBreak;
        canvas.drawText(text, adjustedFirstBreak, lastBreak, x, y, paint);
    }
    
    /**
     * Clamps the end offset to the text length. If measureText still throws, the error is logged
     * and the width is reported as 0.
     */
    private final float computeRenderedTextWidth(Paint paint, CharSequence text, int firstBreak, int lastBreak) {
        // this gets called a lot - consider caching the values keyed by string
        if (lastBreak > text.length()) {
            lastBreak = text.length();
        }
        float w = 0.0f;
        try{
            w = paint.measureText(text, firstBreak, lastBreak);
        }
        catch (IndexOutOfBoundsException e) {
            Log.error(TAG, "text=" + text == null ? "null" : text + 
                    Integer.toString(firstBreak) + " " + Integer.toString(lastBreak) );
        }
        return w;
    }
    
    /**
     * One laid-out line: its start and end offsets into mText and the baseline position it was
     * drawn at.
     */
    public class TextLinePosition {
        public TextLinePosition(int firstBreak, int lastBreak, int x, int y) {
            this.mFirstBreak = firstBreak;
            this.mLastBreak = lastBreak;
            this.mX = x;
            this.mY = y;
        }

        public int mFirstBreak;
        public int mLastBreak;
        public int mX;
        public int mY;
    }
    
    private final void renderText(Canvas canvas, int startX, int startY) {
        if (mDrawable != null) {
            // Unset sizes fall back to the drawable's intrinsic ones and are stored back into the
            // fields, so later draws and the layout below use them.
            mImageHeight = (mImageHeight > 0) ? mImageHeight : mDrawable.getIntrinsicHeight();
            mImageWidth = (mImageWidth > 0) ? mImageWidth : mDrawable.getIntrinsicWidth();
             
            if (mImageLocationString.equals(IMAGE_LOCATION_TOPLEFT)) {
                 mDrawable.setBounds(0, (int) mImageTopPad, mImageWidth, mImageHeight + (int) mImageTopPad);
                 mDrawable.draw(canvas);
            }
            else if (mImageLocationString.equals(IMAGE_LOCATION_TOPRIGHT)) {
                // Example: a 480-pixel-wide view and a 100-pixel-wide image place the image from x
                // 380 to 480, 15 pixels down.
                int xPos = getWidth() - mImageWidth; 
                mDrawable.setBounds(xPos, (int) mImageTopPad, mImageWidth + xPos, mImageHeight + (int) mImageTopPad);
                mDrawable.draw(canvas);
            }    
        }
        
        if (mLinePositions.size() > 0) {
            // line layout is already known, so just redraw the cached lines
            int lineY = startY;
            int lineNum = 0;
            while (lineY < this.getHeight() && lineNum < mLinePositions.size()) {
                // Each cached line is drawn at its stored coordinates, in layout order.
                TextLinePosition tl = mLinePositions.get(lineNum);
                renderTextLine(canvas, mTextPaint, mText, tl.mFirstBreak, tl.mLastBreak, tl.mX, tl.mY);
                lineNum++;
      
            }
        }
        else {
            if (mText == null || mText.length() < 1) return;
            int firstBreak = 0;
            int lastBreak = 0;

            // The first baseline sits one line spacing below startY, so the glyphs of the first
            // line fit above it.
            mLineSpacing = (mLineSpacing > 0) ? mLineSpacing : (int) mTextPaint.getFontSpacing();
            int lineY = (int) (startY + mLineSpacing);
            int lineX = (int) (startX + mLeftPad);
            float targetLineWidth = this.getWidth() - mLeftPad - mRightPad;
            
            // Lines continue until the baseline reaches the view height or the text ends; text
            // that would fall lower is neither drawn nor cached.
            while(lineY < this.getHeight()) {
                // is there an image? determine if we are to the left or below the current y for it
                if (mDrawable != null && !mImageLocationString.equals(IMAGE_LOCATION_NONE)) {
                    if (mImageLocationString.equals(IMAGE_LOCATION_TOPLEFT)) {
                        // Example: with a 100-pixel-high image and 40-pixel spacing, baselines 40,
                        // 80 and 120 are within 140 and share the row with the image; from 160 on,
                        // lines take the full width.
                        if (lineY > mImageHeight + mLineSpacing) {
                            targetLineWidth = this.getWidth() - mLeftPad - mRightPad;
                            lineX = (int) mLeftPad;
                        }
                        else {
                            targetLineWidth = this.getWidth() - mLeftPad - mRightPad - mImageWidth;
                            // With the image at the left, lines beside it start right of the
                            // image.
                            lineX = (int) mLeftPad + mImageWidth;
                        }
                    }
                    else if (mImageLocationString.equals(IMAGE_LOCATION_TOPRIGHT)) {
                        if (lineY > mImageHeight + mLineSpacing) {
                            targetLineWidth = this.getWidth() - mLeftPad - mRightPad;
                            lineX = (int) mLeftPad;
                        }
                        else {
                            // With the image at the right, lines beside it only lose width and
                            // still start at the left padding.
                            targetLineWidth = this.getWidth() - mLeftPad - mRightPad - mImageWidth;
                            lineX = (int) mLeftPad;
                        }
                    }
                }
                else {
                    targetLineWidth = this.getWidth() - mLeftPad - mRightPad;
                    lineX = (int) mLeftPad;
                }
                  
                // After each line lastBreak equals firstBreak, so this starts one break further
                // on. The loop widens the line break by break until it is wider than
                // targetLineWidth, then steps back to the last break that fit. Example: with
                // breaks [0, 2, 5, 8], if 0..5 fits but 0..8 does not, lastBreak settles on index
                // 2 and the line is "ab cd".
                lastBreak++;
                while (firstBreak < mWordBreaks.size() && lastBreak < mWordBreaks.size()) {
                    float w = computeRenderedTextWidth(mTextPaint, mText, mWordBreaks.get(firstBreak), mWordBreaks.get(lastBreak));
                    if (w > targetLineWidth) break;
                    lastBreak++;
                }
                lastBreak--;
                // if we could not house even one word on this line, split it at a vowel past its middle
                // and try again; if that's still too big simply truncate
                if (lastBreak == firstBreak) { // can't fit anything on this line with even the current margins
                    // The word runs from its start offset to the next break. Positions from its
                    // midpoint up to that break that hold a vowel are inserted as extra breaks
                    // right after firstBreak, giving the retry below shorter pieces to fit.
                    int rawWordSize = mWordBreaks.get(lastBreak+1) - mWordBreaks.get(firstBreak);
                    int halfWordSize = rawWordSize / 2;
                    int testPos = mWordBreaks.get(firstBreak) + halfWordSize;
                    while (testPos < mWordBreaks.get(lastBreak+1)) {
                        char testChar = Character.toLowerCase(mText.charAt(testPos));
                        if (Character.isLetter(testChar) && 
                                (testChar == 'a' || testChar == 'e' || testChar == 'i' || testChar == 'o' || testChar == 'u')) {
                            mWordBreaks.add(firstBreak+1, testPos);
                        }
                        testPos++;
                    }
                    
                    lastBreak++;
                    
                    while (firstBreak < mWordBreaks.size() && lastBreak < mWordBreaks.size()) {
                        float w = computeRenderedTextWidth(mTextPaint, mText, mWordBreaks.get(firstBreak), mWordBreaks.get(lastBreak));
                        if (w > targetLineWidth) break;
                        lastBreak++;
                    }
                    lastBreak--;
                    if (lastBreak == firstBreak) { // can't fit anything on this line with even the current margins
                        Log.error(TAG, "TextWrappedImageView::renderText() word still too long - truncating");
                        lastBreak = firstBreak + 1;
                    }
                }
                
                // now render what we have
                if (firstBreak < mWordBreaks.size() && lastBreak < mWordBreaks.size() && lastBreak > firstBreak) {
                    // The line is recorded for cached redraws before it is drawn, and the next
                    // line starts at this line's last break.
                    mLinePositions.add(new TextLinePosition(mWordBreaks.get(firstBreak), mWordBreaks.get(lastBreak), lineX, lineY));
                    renderTextLine(canvas, mTextPaint, mText, mWordBreaks.get(firstBreak), mWordBreaks.get(lastBreak), lineX, lineY);
                    
                    firstBreak = lastBreak;
                    lineY += mLineSpacing;
                }
                
                // Reaching the final break, the text length, means all of the text has been laid
                // out.
                if (firstBreak == mWordBreaks.size()-1) {
                    break;                
                }
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        computeWordBreaks(mText);
        renderText(canvas, mImageWidth, 0);
        
    }   
}
