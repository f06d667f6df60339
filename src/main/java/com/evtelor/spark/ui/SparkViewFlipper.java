/*
 * A ViewFlipper subclass with only the XML-inflation constructor, so layouts can name it, and it
 * adds no behaviour of its own.
 */
package com.evtelor.spark.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The headlines tile's flipper.
 */
public class SparkViewFlipper extends ViewFlipper {

	public SparkViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
