/*
 * Holds one grid entry's icon, label, launch Uri and package name, each loaded from an Android
 * resource id at construction. Fields whose id is 0 or less stay null, and all of them stay null
 * when the context is null.
 */
package com.evtelor.spark.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class AppGridApp 
{
	private Drawable icon;
	private CharSequence label;
	private Uri url;
	private String pkg;
	
	/*
	 * Pass in resource identifiers,
	 * or a value of 0 or less to ignore one
	 */
	public AppGridApp(Context context, int icon, int label, int url, int pkg) {
		if(context != null) {
			Resources r = context.getResources();
			if(icon > 0) this.icon = r.getDrawable(icon);
			if(label > 0) this.label = r.getString(label);
			if(url > 0) this.url = Uri.parse(r.getString(url));
			if(pkg > 0) this.pkg = r.getString(pkg);
		}
	}

	public Drawable getIcon() {
		return icon;
	}
	
	public CharSequence getLabel() {
		return label;
	}
	
	public Uri getUrl() {
		return url;
	}
	
	public String getPkg() {
		return pkg;
	}
}
