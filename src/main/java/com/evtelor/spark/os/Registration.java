/*
 * Gathers device, locale, carrier and app-version properties once per process and sends them in a
 * "client3/Register" request, after firing several install trackers. The static init(context) must
 * run before the first getInstance(), because the constructor reads the stored context.
 * Telephony.init and SparkApplication's version fields should be set first, or those entries come
 * out as "UNKNOWN" or the string "null". Three of the private track methods keep their own
 * SharedPreferences flag and report only until one attempt succeeds. Registration is skipped while
 * the stored preference equals the current RT value, which onContentUpdate writes only after a 200
 * reply.
 */
package com.evtelor.spark.os;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evtelor.spark.ads.InMobiAndroidTrackerHTTPRequest;
import com.evtelor.spark.util.ContentManager;
import com.evtelor.spark.util.ContentUpdateEvent;
import com.evtelor.spark.util.ContentUpdateListener;
import com.evtelor.spark.util.Log;
import com.evtelor.spark.util.PreferencesManager;
import com.papaya.offer.PPYOffers;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Collects information about your mobile device for the purpose of registration.
 * Also reports the install to a number of ad tracking services.
 */
public class Registration implements ContentUpdateListener {

    /**
     * Preference key holding the RT value of the last successful registration; sendRegistration
     * compares the current RT against it.
     */
    private static final String PREF_KEY = "spark.registration"; 
    private static final String TAG = "os.Registration";
    /**
     * Set only by init(); the constructor and the activity launch in sendRegistration dereference
     * it, so using either before init() throws.
     */
    private static Context sContext = null;
    private static Registration instance = null;
    /**
     * Filled once in the constructor and never refreshed, so values such as the carrier name
     * reflect the moment getInstance() first ran; entries may hold null when a platform call
     * returns null.
     */
    private Map<String,String> props = new HashMap<String,String>();

    private Registration() {   	
        // build device property map
        TimeZone tz = TimeZone.getDefault();
        // Raw UTC offset in milliseconds, without daylight saving; for example UTC+1 gives
        // 3600000, stored as the TZ entry "3600000".
        int offset = tz.getRawOffset();
        Locale loc = Locale.getDefault();
        String lan = loc.getLanguage();
        String variant = loc.getVariant();
        // Appends the locale variant to the language code, e.g. language "en" with variant "POSIX"
        // gives LN "en_POSIX".
        if (variant != null && variant != "") lan = lan + "_" + variant;
        // May be null on some devices; the null is stored as-is and later dropped when the request
        // arguments are built.
        String androidId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        props.put("MFR", android.os.Build.MANUFACTURER);
        props.put("MDL", android.os.Build.MODEL);
        props.put("OS", "android");
        props.put("ANDID", androidId);
        props.put("VER", android.os.Build.VERSION.RELEASE);
        // Concatenation turns an unset VERSION into "null"; this RT value is also what gets stored
        // as the registration marker, so a version change triggers a new registration.
        props.put("RT", SparkApplication.VERSION + "");
        props.put("MJX", SparkApplication.VERSION_CODE + "");

        props.put("TZ", offset + "");
        // The Telephony getters return "UNKNOWN" when Telephony.init has not run or a platform
        // call throws, and may return null, which is why null values are filtered later.
        props.put("NETW", Telephony.getNetworkName());
        props.put("NETID", Telephony.getNetworkId());
        props.put("LC", Telephony.getLocationCode());
        props.put("CC", Telephony.getCountryCode());
        props.put("IMEI", Telephony.getIMEI());
        props.put("LN", lan);
    }

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls build
     * only one property map; if the constructor throws, instance stays null and the next call
     * tries again.
     */
    public static synchronized Registration getInstance() {
        if (instance == null) {    
            Registration.instance = new Registration();
        }
        return instance;
    }

    /**
     * The trackers and the activity launch run first and share one try block with the registration
     * step, so an exception escaping from the first tracker call or from startActivity skips the
     * registration request for this call. The private track methods catch their own errors, so one
     * failing tracker does not stop the others.
     */
    public void sendRegistration() {  	
        try {
            TapjoyConnect.onCreate(SparkApplication.getInstance()); // tapjoy
            this.trackGreystripe(); // greystripe
            this.trackAdfonic(); // adfonic
            this.trackInMobi(); // inmobi
            this.trackPapaya(); // papaya
            
            // everbadge
            Intent eBadge = new Intent(sContext, com.everbadge.connect.Everbadge.class);
            // sContext is the Application when set by SparkApplication, and starting an activity
            // from a non-activity context requires a new task.
            eBadge.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(eBadge);
            Log.debug(TAG, "Everbadge tracking successful");
            
            // update my stuff
            String reg = PreferencesManager.getInstance().getPreference(PREF_KEY);
            
            // Worked example: if the last successful registration stored "1.2" and RT is still
            // "1.2", nothing is sent; after an upgrade RT is "1.3", the comparison fails and the
            // whole property map is sent again. A null preference, meaning never registered, also
            // sends.
            if(reg != null && reg.equals(props.get("RT"))) {
               Log.info(TAG, "User has already registered");
            } else {
               // Copies only entries whose key and value are both non-null, so a missing carrier
               // name or device ID is left out of the request rather than sent.
               HashMap<String,Object> arguments = new HashMap<String,Object>();
               Iterator<Entry<String, String>> it = props.entrySet().iterator();
               
               while (it.hasNext()) {
                  Map.Entry<String,String> entry = it.next();
                  String key = entry.getKey();
                  String val = entry.getValue();
                  if (key != null && val != null) {
                     // ContentManager encodes the values.
                     arguments.put(key, val);
                  }
               }
               
               Log.debug(TAG, "Sending registration data... ");
               // Passes this object as the listener; the result is handled in onContentUpdate, the
               // only place that writes the registration marker.
               ContentManager.getInstance().getContent(this, "client3/Register", arguments);
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error sending user registration", t);
        }
    }

    /**
     * Stores the context used by the constructor and by the activity launch; must precede the
     * first getInstance().
     */
    public static void init(Context context) {
        Log.debug(TAG, "Registration service initialized");
        sContext = context;
    }

    @Override
    public void onContentUpdate(ContentUpdateEvent contentUpdateEvent) {
        try {
            // Only status 200 records RT as registered; any other status leaves the preference
            // unchanged, so the next sendRegistration call retries.
            if (contentUpdateEvent.status == 200) {
               Log.info(TAG, "User registration successful");
               PreferencesManager pm = PreferencesManager.getInstance();
               pm.setPreference(PREF_KEY, props.get("RT"));
            } else {
               Log.warn(TAG, "User registration failed[" + contentUpdateEvent.status + "]");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error in registration", t);
        }
    }

    /**
     * Reports the install once: the "tracked" flag in the "gsdnld" preferences is set only after
     * the request completes without throwing, and BasicResponseHandler throws for a status of 300
     * or above, so a failed attempt is retried on the next call.
     */
    private void trackGreystripe() {
        try {
            String appId = "YOUR_GREYSTRIPE_APP_ID";
            Context ctx = SparkApplication.getInstance().getApplicationContext();
            SharedPreferences prefs = ctx.getSharedPreferences("gsdnld",  Context.MODE_PRIVATE);
            
            if (!prefs.getBoolean("tracked", false)) {     
                TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);   
                // If getDeviceId returns null this line throws, and the catch below logs the
                // failure without setting the flag.
                String imei = tm.getDeviceId().replace("\\W", "");   
                String url = String.format("http://ads2.greystripe.com/AdBridgeServer/track.htm?did=%s&appid=%s&action=dl",
                                            imei, appId);     
                HttpGet get = new HttpGet(url);   
                HttpClient client = new DefaultHttpClient();    
                HttpResponse resp = client.execute(get);   
                BasicResponseHandler brh = new BasicResponseHandler();
                brh.handleResponse(resp);

                SharedPreferences.Editor edit = prefs.edit();   
                edit.putBoolean("tracked", true);   
                edit.commit(); 
                Log.debug(TAG, "Greystripe tracking successful");
            }
        } catch (Throwable t) {
            Log.error(TAG, "Greystripe tracking failed", t);
        }
    }
    
    /**
     * Same one-shot pattern as trackGreystripe, keyed by INSTALL_TRACKED in the "com.adfonic"
     * preferences, but success requires exactly status 200.
     */
    private void trackAdfonic() {
        try {
            // This local variable shadows the static sContext and holds the application instance
            // instead.
            Context sContext = SparkApplication.getInstance();
            SharedPreferences settings = sContext.getSharedPreferences("com.adfonic", Context.MODE_PRIVATE);
            String installTracked = settings.getString("INSTALL_TRACKED",null);

            if (installTracked == null) {
            	
                String phoneId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                HttpClient httpclient = new DefaultHttpClient();   
                String req = String.format("http://adfonic.net/is/%s/%s", "com.evtelor.spark", phoneId);
                Log.debug(TAG, "Adfonic request string: " + req);
                HttpGet httpget = new HttpGet(req);
                HttpResponse response = null;
                
                try {
				   // Protocol and I/O errors are printed rather than rethrown, leaving response
				   // null, so the check below takes the not-successful branch and the flag stays
				   // unset for a later retry.
				   response = httpclient.execute(httpget);
				} catch (ClientProtocolException e) {
				   e.printStackTrace();
				} catch (IOException e) {
				   e.printStackTrace();
				}
                
                if (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200) {
                	
                    SharedPreferences.Editor prefEdit = settings.edit();
                    // Stores the string "true"; the check above only tests whether the value is
                    // null.
                    prefEdit.putString("INSTALL_TRACKED", Boolean.TRUE.toString());
                    prefEdit.commit();
                    Log.debug(TAG, "Adfonic tracking successful");
                    
                } else {
                	
                    Log.debug(TAG, "Adfonic tracking NOT successful");
                    
                }   
            } // else adfonic is already tracked
            
        } catch (Throwable t) {
            Log.error(TAG, "Adfonic error tracking install", t);
        }
    }
    
    /**
     * Keeps no persisted flag, so the SDK is initialized on every sendRegistration call, and
     * success is logged whenever initWithConfig returns without throwing.
     */
    private void trackPapaya() {
    	
        try {
            PPYOffers.initWithConfig(SparkApplication.getInstance(), new PPYOffers.Config() {
    	        @Override
    	        public String getApiKey() {
    	            return "YOUR_PAPAYA_API_KEY";
    	        }
    	        @Override
    	        public String getPreferredLanguage () {
    	            return "auto";
    	        }
            });

            Log.debug(TAG, "Papaya tracking successful");
        } catch (Throwable t) {
            Log.error(TAG, "Papaya error tracking install", t);
        }
    }

	/**
	 * One-shot tracker whose flag is stored under the key "InMobi_Prefs_key" inside a preferences
	 * file of the same name; the flag is written only when setupConnection() reports success,
	 * otherwise the next call tries again.
	 */
	private void trackInMobi() {
		
		try {
            Context sContext = SparkApplication.getInstance();
            SharedPreferences prefs= sContext.getSharedPreferences("InMobi_Prefs_key",Context.MODE_PRIVATE);
            String inmobiPersistentString= prefs.getString("InMobi_Prefs_key",null);
            if(inmobiPersistentString== null)
            {

               String inmobiAdID= "YOUR_INMOBI_APP_ID";

               InMobiAndroidTrackerHTTPRequest httpRequest= new InMobiAndroidTrackerHTTPRequest(sContext,inmobiAdID);
               boolean success = httpRequest.setupConnection(); 

               if(success) {

                  SharedPreferences.Editor prefsEditor = prefs.edit();
                  // Any non-null value marks the install as tracked; the stored text itself is
                  // never read back here.
                  prefsEditor.putString("InMobi_Prefs_key", "InMobiAdCampaign");
                  prefsEditor.commit();
                  Log.debug(TAG, "InMobi tracking successful");
               }
            } // else inmobi is already tracked
            
	    } catch (Throwable t) {
	    	
	        Log.error(TAG, "InMobi error tracking install", t);
	        
	    }
	}
}
