/*
 * A FrameLayout that inflates the busy-panel layout and shows a message in its text view. The
 * message is set at construction from a string or resource id and can be changed later.
 */
package com.evtelor.spark.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtelor.spark.R;

public class BusyPanel extends FrameLayout {
    private RelativeLayout busyPanel;
    private TextView       tv;
    
    public BusyPanel(Context context, String text) {
        super(context);

        // With a null context init is skipped and tv stays null, so setText needs a panel built
        // with a real context.
        if(context != null) {
            init(context);
            tv.setText(text);
        }
    }
    
    public BusyPanel(Context context, int textResId) {
        super(context);

        if(context != null) {
            init(context);
            tv.setText(textResId);
        }
    }
    
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added as the frame's only child.
        busyPanel = (RelativeLayout)inflater.inflate(R.layout.busy_panel_layout, null);
        addView(busyPanel); 
        tv = (TextView)busyPanel.findViewById(R.id.busyTxtId);
    }
    
    public void setText(String text) {
        tv.setText(text);
    }
    
    public void setText(int textResId) {
        tv.setText(textResId);
    }
}
