/*
 * Shows the about dialog. It fills in the installed version name and makes the header, feedback
 * and agreement texts clickable, each opening a link from string resources. The feedback link
 * starts a send-to activity; the others open for viewing. The shared layout's agreement prompt and
 * buttons are hidden, so the dialog only presents information.
 */
package com.evtelor.spark.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtelor.spark.Dashboard;
import com.evtelor.spark.R;
import com.evtelor.spark.util.Log;

public class AboutDlg extends Dialog implements View.OnClickListener {

	// Constants
	public static final String TAG = AboutDlg.class.getSimpleName();
	
	// Constructor
	public AboutDlg(Context context) {
		super(context);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set layout
		setContentView(R.layout.about_dlg);
		
		// Set title
		setTitle(R.string.AboutDlgTitle);
		
		// Create version text
		TextView tv = (TextView) findViewById(R.id.AboutDlgVersTxt);
		// Starts as "<label>: ". If the version lookup fails, only the label is shown.
		StringBuilder versionText = new StringBuilder(getContext().getString(R.string.AboutVersTxt) + ": ");
		
		String pkg = "none";
		try {
			PackageManager pm = getContext().getPackageManager(); 
			// Uses Dashboard's Java package as the package name, so it must match the installed
			// package name for getPackageInfo to find it.
			pkg = Dashboard.class.getPackage().getName();
			versionText.append(pm.getPackageInfo(pkg, 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.error(TAG, "Package \"" + pkg + "\" not found! " + e.getMessage());
		}
		tv.setText(versionText.toString());
		
		// Add onclick listener for header and feedback text
		TextView hdrTxt = (TextView) findViewById(R.id.AboutDlgHdrTxt);
		hdrTxt.setOnClickListener(this);
		TextView tellUsWhatTxt = (TextView) findViewById(R.id.AboutDlgTellUsWhatTxt);
		tellUsWhatTxt.setOnClickListener(this);
		
		// Add onclick for agreements
		TextView eulaTxt = (TextView) findViewById(R.id.AboutDlgEulaTxt);
		eulaTxt.setOnClickListener(this);
		TextView privPolTxt = (TextView) findViewById(R.id.AboutDlgPrivPolTxt);
		privPolTxt.setOnClickListener(this);
		TextView tncTxt = (TextView) findViewById(R.id.AboutDlgTncTxt);
		tncTxt.setOnClickListener(this);

		// Hide the agreement text and buttons
		findViewById(R.id.AboutDlgAgreementTxt).setVisibility(View.GONE);
		// Both are set to GONE rather than INVISIBLE, so they take no space in the dialog.
		findViewById(R.id.AboutButtonLayout).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		
		// Switch on view id
		int id = v.getId();
		String action = null;
		String uriStr = null;
		// A click on any other view leaves action null, and nothing is started.
		switch (id) {
			
			case R.id.AboutDlgHdrTxt:
				uriStr = getContext().getString(R.string.AboutDlgSparkLnk);
				action = Intent.ACTION_VIEW;
				break;

			case R.id.AboutDlgTellUsWhatTxt:
				uriStr = getContext().getString(R.string.AboutDlgTellUsWhatLnk);
				// SENDTO hands the parsed link to an app that sends a message, rather than one
				// that views it.
				action = Intent.ACTION_SENDTO;
				break;

			case R.id.AboutDlgTncTxt:
				uriStr = getContext().getString(R.string.AboutDlgTncLink);
				action = Intent.ACTION_VIEW;
				break;

			case R.id.AboutDlgEulaTxt:
				uriStr = getContext().getString(R.string.AboutDlgEulaLink);
				action = Intent.ACTION_VIEW;
				break;

			case R.id.AboutDlgPrivPolTxt:
				uriStr = getContext().getString(R.string.AboutDlgPrivPolLink);
				action = Intent.ACTION_VIEW;
				break;
		}
			
		// Put up our w/ link intent in mail or browser
		if (action != null) {
			// uriStr is always set alongside action, so it is never null here.
			Intent intent = new Intent(action, Uri.parse(uriStr));
			getContext().startActivity(intent);			
		}
	}
}
