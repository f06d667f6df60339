/*
 * Forwards log calls to android.util.Log, prefixing every tag with "spark." and mapping each level
 * helper to the matching Android method. A failure while formatting or writing is caught and
 * reported under its own tag instead of reaching the caller.
 */
package com.evtelor.spark.util;

public class Log {
	public static final int LOG_LEVEL = android.util.Log.DEBUG;
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	
	public static void record(String tag, int priority, Object msg, Throwable tr) {
		
		try {
			if(tag == null)
				tag = "AUDIT";
			// A null tag becomes "spark.AUDIT".
			tag = "spark." + tag;
			
			// clamp the priority to the valid range
			if(priority < VERBOSE)
				priority = VERBOSE;
			else if(priority > ERROR)
				priority = ERROR;
			
			// convert msg to string
			String message;
			// A null message is logged as an empty string.
			if(msg == null) {
				message = "";
			} else if(msg instanceof String) {
				message = (String)msg;
			} else {
				message = msg.toString();
			}

			switch(priority) {
			case VERBOSE:
				android.util.Log.v(tag, message, tr);
				break;
			case DEBUG:
				android.util.Log.d(tag, message, tr);
				break;
			case INFO:
				android.util.Log.i(tag, message, tr);
				break;
			case WARN:
				android.util.Log.w(tag, message, tr);
				break;
			case ERROR:
				android.util.Log.e(tag, message, tr);
				break;
			}
		} catch(Throwable t) {
			android.util.Log.e("spark.os.Log", "Unexpected error in Log", t);
		}
	}

	public static void verbose(String tag, Object msg) {
		record(tag, VERBOSE, msg, null);
	}
	
	public static void debug(String tag, Object msg) {
		record(tag, DEBUG, msg, null);
	}
	
	public static void info(String tag, Object msg) {
		record(tag, INFO, msg, null);
	}
	
	public static void warn(String tag, Object msg) {
		record(tag, WARN, msg, null);
	}
	
	public static void error(String tag, Object msg, Throwable tr) {
		record(tag, ERROR, msg, tr);
	}

	public static void error(String tag, Object msg) {
		record(tag, ERROR, msg, null);
	}
	
}
