/*
 * Builds a dialog that lists the how-to steps from a string-array resource under the
 * reset-home-screen title. Its one button opens the system's application-details settings for this
 * package. onCreate fills the layout's steps container with one plain TextView per array entry and
 * registers the dialog itself as the button's click listener, so onClick serves only that button.
 */
package com.evtelor.spark.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtelor.spark.R;

public class HowToSparkDlg extends Dialog implements View.OnClickListener {

	// Constants
	public static final String TAG = HowToSparkDlg.class.getSimpleName();

	// Constructor
	public HowToSparkDlg(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.how_to_spark_dlg);

		// Set title
		setTitle(R.string.SettingsSparkResetMyHomeScreen);

		// List the steps
		LinearLayout steps = (LinearLayout) findViewById(R.id.SettingsSparkStepsLayout);
		// Views are added in array order, so reordering the resource reorders the steps on screen.
		for (String step : getContext().getResources().getStringArray(R.array.HowToSpark_items)) {
			TextView tv = new TextView(getContext());
			tv.setText(step);
			steps.addView(tv);
		}

		// Add onclick for the application settings button
		findViewById(R.id.AboutDlgLaunchAndroidAppSettingsButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Open the system's settings of this application
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getContext().getPackageName(), null));
		// The intent starts from the dialog's context, and the package URI makes the settings
		// screen open on this app.
		getContext().startActivity(intent);
	}
}
