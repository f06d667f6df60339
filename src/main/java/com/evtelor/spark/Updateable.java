/*
 * Contract that Module fulfils so UpdateService can schedule it, plus three mode constants.
 */
package com.evtelor.spark;

public interface Updateable {
	public static final int MODE_UNLIMITED = 0;
	public static final int MODE_PAYASYOUGO = 1;
	public static final int MODE_WIFI = 2;

	public abstract void update();
	public abstract long getLastUpdated();
	public abstract int getUpdateFrequency(int setting);
}
