/*
 * Holds the list of ResolveInfo shortcuts that ImageAdapter displays, replaced as a whole by
 * ShortcutsModule through setShortcuts. size reports 0 while no list is set, so the gallery then
 * shows no items.
 */
package com.evtelor.spark.modules.shortcuts;

import android.content.pm.ResolveInfo;

import com.evtelor.spark.DataModel;

import java.util.List;

/**
 * Shortcuts data model (single list of shortcuts to display)
 *
 */
public class ShortcutsDataModel extends DataModel {

	protected transient List<ResolveInfo> shortcuts;
	
	public ShortcutsDataModel() {

	}

	@Override
	public DataModel clone() {
		return null;
	}

	public void setShortcuts(List<ResolveInfo> appList) {
		shortcuts = appList;
	}

	public int size() {
		return (shortcuts!=null? shortcuts.size() : 0);
	}

	public ResolveInfo elementAt(int location) {
		return shortcuts.get(location);
	}
}
