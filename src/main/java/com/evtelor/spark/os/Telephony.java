/*
 * Static facade over the platform TelephonyManager and ConnectivityManager for carrier, device and
 * cell information, plus a dial helper. init(context) must be called first; until then each
 * getter's manager lookup throws IllegalStateException, which the getter catches and turns into
 * its sentinel, "UNKNOWN" for strings or false for booleans. Platform nulls are passed through to
 * the caller, with a warning logged in most getters, so callers must handle both null and
 * "UNKNOWN". Network type codes are turned into names through a static map filled in the class
 * initializer.
 */
package com.evtelor.spark.os;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evtelor.spark.util.Log;

import java.util.HashMap;

public final class Telephony {
    private static final String TAG = "os.Telephony";
    private static Context sContext;
    /**
     * API level 5; guards the CDMA branches, which call CDMALocation.
     */
    private static final int ECLAIR_SDK_VERSION = android.os.Build.VERSION_CODES.ECLAIR;
    /**
     * Parsed from the string form of the SDK level, e.g. "8" becomes 8; a non-numeric string would
     * throw during class initialization.
     */
    private static final int SDK_VERSION = Integer.parseInt(android.os.Build.VERSION.SDK);

    /**
     * Keys are the integers returned by getNetworkType(); a code missing from this map is reported
     * by getNetworkMode as "Unknown".
     */
    private static HashMap<Integer,String> sNetworkModeMap = new HashMap<Integer,String>();

    static { 
        //
        // Level 5 constants
        //
        int TelephonyManagerNetworkType_HSDPA            = 8;
        int TelephonyManagerNetworkType_HSPA             = 10;
        int TelephonyManagerNetworkType_HSUPA            = 9;
        int TelephonyManagerNetworkType_CDMA             = 4;
        int TelephonyManagerNetworkType_EDGE             = 2;
        int TelephonyManagerNetworkType_EVDO_0           = 5;
        int TelephonyManagerNetworkType_EVDO_A           = 6;
        int TelephonyManagerNetworkType_GPRS             = 1;
        int TelephonyManagerNetworkType_UMTS             = 3;
        int TelephonyManagerNetworkType_1xRTT            = 7;
        int TelephonyManagerNetworkType_UNKNOWN          = 0;

        // Worked example: a network type of 3 yields "UMTS", and 0 yields "Unknown" through its
        // own entry rather than through the fallback.
        sNetworkModeMap.put(TelephonyManagerNetworkType_HSDPA        , "HSDPA");
        sNetworkModeMap.put(TelephonyManagerNetworkType_HSPA         , "HSPA");
        sNetworkModeMap.put(TelephonyManagerNetworkType_HSUPA        , "HSUPA");
        sNetworkModeMap.put(TelephonyManagerNetworkType_CDMA         , "CDMA");
        sNetworkModeMap.put(TelephonyManagerNetworkType_EDGE         , "EDGE");
        sNetworkModeMap.put(TelephonyManagerNetworkType_EVDO_0       , "EVDO_0");
        sNetworkModeMap.put(TelephonyManagerNetworkType_EVDO_A       , "EVDO_A");
        sNetworkModeMap.put(TelephonyManagerNetworkType_GPRS         , "GPRS");
        sNetworkModeMap.put(TelephonyManagerNetworkType_UMTS         , "UMTS");
        sNetworkModeMap.put(TelephonyManagerNetworkType_1xRTT        , "1xRTT");
        sNetworkModeMap.put(TelephonyManagerNetworkType_UNKNOWN      , "Unknown");
    }

    /**
     * Private constructor, since only the static members are used.
     */
    private Telephony() { }

    public static String getNetworkName() {
    	// Starts at "UNKNOWN" so that both a caught error and a missing context end with that
    	// sentinel; a null operator name is returned as null, only logged.
    	String netName = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            netName = m.getNetworkOperatorName();
            if (netName == null) {
                Log.warn(TAG, "getNetworkName() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getNetworkName", t);
            netName = "UNKNOWN";
        }
        return netName;
    }

    /**
     * Obtain the 3 digit MCC, retrieved from first 3 digits of
     * android.telephony.TelephonyManager.getNetworkOperator();
     * shorter or missing operator codes are returned as they are.
     * @return "UNKNOWN" on error.
     */
    public static String getCountryCode() {
        String code = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            String codeMCCMNC = m.getNetworkOperator();
            // Worked example: operator "310260" gives "310"; "31" is returned unchanged, and null
            // stays null and is logged below.
            if (codeMCCMNC != null && codeMCCMNC.length() >= 3) {
                code = (new StringBuffer(codeMCCMNC)).substring(0,3);
            } else {
                code = codeMCCMNC;
            }
            if (code == null) {
                Log.warn(TAG, "getCountryCode() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getCountryCode", t);
            code = "UNKNOWN";
        }
        return code;
    }

    public static String getIMEI() {
        String imei = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            // Returns whatever the platform reports, which can be null; if the platform refuses
            // the call, for example for a missing phone-state permission, the exception is caught
            // and "UNKNOWN" is returned.
            imei = m.getDeviceId();
            if (imei == null) {
                Log.warn(TAG, "getIMEI() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getIMEI", t);
            imei = "UNKNOWN";
        }
        return imei;
    }

    public static String getSubscriberId() {
    	String subId = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            // Same null and error handling as getIMEI: a platform null is returned as null, any
            // exception as "UNKNOWN".
            subId = m.getSubscriberId();
            if (subId == null) {
                Log.warn(TAG, "getSubscriberId() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getSubscriberId", t);
            subId = "UNKNOWN";
        }
        return subId;
    }

    public static String getPhoneNumber() {
    	String phoneNum = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            phoneNum = m.getLine1Number();
            if (phoneNum == null) {
                Log.warn(TAG, "getPhoneNumber() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getPhoneNumber", t);
            phoneNum = "UNKNOWN";
        }
        return phoneNum;
    }

    /**
     * The voicemail system access number (mail box number or VMSA), retrieved from
     * android.telephony.TelephonyManager.getVoiceMailNumber();
     * @return null when no number is available, "UNKNOWN" on error.
     */
    public static String getVoiceMail() {
    	String vmn = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            vmn = m.getVoiceMailNumber();
            if (vmn == null) {
                Log.warn(TAG, "getVoiceMail() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getVoiceMail", t);
            vmn = "UNKNOWN";
        }
        return vmn;
    }

    /**
     * Obtain the full 5-6 digit network operator code, retrieved from
     * android.telephony.TelephonyManager.getNetworkOperator();
     * @return null when no operator code is available, "UNKNOWN" on error.
     */
    public static String getNetworkId() {
    	String netId = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            // Unlike getCountryCode, the whole operator string is returned unchanged, e.g.
            // "310260" rather than "310".
            netId = m.getNetworkOperator();
            if (netId == null) {
                Log.warn(TAG, "getNetworkId() returned null");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getNetworkName", t);
            netId = "UNKNOWN";
        }
        return netId;
    }

    /**
     * @return "UNKNOWN" when no location is available (or unable to detect).
     */
    public static String getLocationCode() {
    	String loc = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            // Only GSM and CDMA phones are handled; any other phone type leaves the default
            // "UNKNOWN".
            if (m.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation l = (GsmCellLocation) m.getCellLocation();
                if (l != null) {
                    // The location area code is rendered in hex without padding, e.g. LAC 4660
                    // gives "1234" and 10 gives "a".
                    loc = Integer.toHexString(l.getLac());
                }
            } else if (m.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            	// Below level 5 the CDMA branch only logs a warning, and "UNKNOWN" is returned.
            	if(SDK_VERSION >= ECLAIR_SDK_VERSION) {
                    loc = Integer.toHexString(CDMALocation.getLocationCode(m));
            	} else {
                    Log.warn(TAG, "Unsupported android API in getLocationCode(): Level 5 is required");
            	}
            }
        } catch (Throwable t) {
            // No reset is needed: loc is assigned only after a value was computed, so it still
            // holds "UNKNOWN" or the finished result.
            Log.error(TAG, "Error in Telephony.getLocationCode", t);
        }
        return loc;
    }

    /**
     * @return null when the phone type or API level is unsupported, "UNKNOWN" on error.
     */
    public static String getCellId() {
    	String cellId = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            // Cleared so that an unsupported phone type or API level returns null, while the catch
            // below sets "UNKNOWN" for errors.
            cellId = null;
            if (m.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation l = (GsmCellLocation) m.getCellLocation();
                // Like the location code, the cell ID is rendered in hex without padding.
                cellId = Integer.toHexString(l.getCid());
            } else if (m.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            	if(SDK_VERSION >= ECLAIR_SDK_VERSION) {
                    cellId = Integer.toHexString(CDMALocation.getCellId(m));
            	} else {
                    Log.warn(TAG, "Unsupported android API in getCellId() : Level 5 is required");
            	}
            } 
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getCellId", t);
            cellId = "UNKNOWN";
        }
        return cellId;
    }

    /**
     * A string indicating the device data network technology in use, as defined in
     * android.telephony.TelephonyManager.
     * @return "Unknown" for unmapped types, "UNKNOWN" on error.
     */
    public static String getNetworkMode() {
    	String netMode = "UNKNOWN";
        try {
            TelephonyManager m = getTelephonyManager();
            // Autoboxes the int network type for the lookup; e.g. 10 gives "HSPA", while 13 is not
            // in the map and falls through to "Unknown" below.
            netMode = sNetworkModeMap.get(m.getNetworkType());
            if (netMode == null) {
                netMode = "Unknown";
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getNetworkMode", t);
            netMode = "UNKNOWN";
        }
        return netMode;
    }

    /**
     * @return false on error, otherwise true if the network is roaming, false otherwise.
     */
    public static boolean getRoamingStatus() {
        // Starts false, so an error and a network that is not roaming both yield false; callers
        // cannot tell the two apart.
        boolean status = false;
        try {
            TelephonyManager m = getTelephonyManager();
            status = m.isNetworkRoaming();
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.getRoamingStatus", t);
        }
        return status;
    }

    /**
     * @return false on error, otherwise true if the network is available for data traffic
     */
    public static boolean getNetworkAvailable() {
        boolean status = false;
        try {
            ConnectivityManager cm = getConnectivityManager();
            // getNetworkInfo returns null on devices without a mobile network type; the resulting
            // exception is caught and the method reports false.
            status = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable(); 
        } catch(Throwable t) {
            Log.error(TAG, "Error in Telephony.getNetworkAvailable", t);
        }
        return status;
    }

    /**
     * Requires the context to be set in init.
     * Will dial number. You may need a permission to successfully call this..
     * @param number is the formatted phone number. 
     */
    public static void dialPhone(String number) {
        try {
            // The number is appended to "tel:" unencoded, so it must already be in a form
            // Uri.parse accepts.
            Uri url = Uri.parse("tel:"+number);
            if (sContext != null) {
                // Uses the application context so any caller works; starting an activity outside
                // an activity context needs FLAG_ACTIVITY_NEW_TASK.
                sContext.getApplicationContext().startActivity((new Intent(Intent.ACTION_CALL, url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Log.warn(TAG, "dialPhone(): context is not set");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in Telephony.dialPhone", t);
        }
    }

    /**
     * Must be called for this service to work.
     * @param context is a valid activity or service context.
     */
    public static void init(Context context) {
    	Log.debug(TAG, "Telephony service initialized");
        // Stored statically and shared by every method; SparkApplication passes the Application,
        // so it lasts for the whole process.
        sContext = context;
    }

    /**
     * return The telephony manager; throws IllegalStateException when the
     * context is not set.
     */
    private static TelephonyManager getTelephonyManager() {
    	
        // Each public getter catches this exception and falls back to its sentinel, so calling a
        // getter before init() never throws to the caller.
        if(sContext == null) {
            throw new IllegalStateException("Context is not set");
        }
        
        TelephonyManager m = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE); 
        return m;
    }

    /** 
     * return the ConnectivityManager; throws IllegalStateException when the
     * context is not set.
     */
    private static ConnectivityManager getConnectivityManager() {
    	
        // Same contract for getNetworkAvailable, which then reports false.
        if(sContext == null) {
            throw new IllegalStateException("Context is not set");
        }
        
        ConnectivityManager m = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
        return m;
    }
}
