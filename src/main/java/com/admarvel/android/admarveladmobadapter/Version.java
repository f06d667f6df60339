/*
 * Holds the adapter's version string as a package-private static field.
 */
package com.admarvel.android.admarveladmobadapter;

class Version {

	static String ADAPTER_VERSION = "1.9.0";
}
