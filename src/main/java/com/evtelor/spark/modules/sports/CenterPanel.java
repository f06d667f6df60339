/*
 * Abstract base for panels that fill their parent in both directions; each subclass must supply
 * clearFields.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class CenterPanel extends FrameLayout {

    protected CenterPanel(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    protected abstract void clearFields();
	
}
