package com.evtelor.spark.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtelor.spark.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton over the single "SPARK_PREFERENCES" file. It listens to that file and passes each
 * change on to the PreferenceChangeListener set registered for the changed key.
 */
public class PreferencesManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = PreferencesManager.class.getSimpleName();
    public static final String SPARK_PREFERENCES_NAME = "SPARK_PREFERENCES";
    private static PreferencesManager instance;
    private static Context sContext;

    private SharedPreferences sparkPreferences;
    private SharedPreferences.Editor sparkPreferencesEditor;
    private Map<String, Set<PreferenceChangeListener>> preferencesListenersMap = Collections
            .synchronizedMap(new HashMap<String, Set<PreferenceChangeListener>>());

    /**
     * The first call builds the instance, and the constructor throws IllegalStateException if
     * init() has not run yet. Later init() calls do not reopen the file for an existing instance.
     */
    public static synchronized PreferencesManager getInstance() {
        if (instance == null) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    /**
     * Initialize PreferencesManager. Must be called before {@link #getInstance()} call.
     * 
     * @param context
     *            Context to be preserved for any resources look-ups etc.
     */
    public static void init(Context context) {
        // Only stores the context. Every resource-id overload and default lookup reads sContext
        // when it is called.
        sContext = context;
    }

    private PreferencesManager() {
        if (sContext == null) {
            throw new IllegalStateException("PreferencesManager has not been initialized");
        }
        // Get/Init the Preferences Manager
        sparkPreferences = sContext.getSharedPreferences(SPARK_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // One editor is shared by all setters, and each setter commits at once. Any edit still
        // pending on this editor goes out with the next commit.
        sparkPreferencesEditor = sparkPreferences.edit();

        // Defaults are written before this object registers as a listener, so first-run writes
        // raise no callback here.
        initializeDefaults();

        // hook the listener to the Preferences, so we can act on non-local changes
        sparkPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * For each key missing from storage, copies its "<key>_default" resource into storage. The
     * roaming limit default is a bool resource and the others are string resources. A type
     * mismatch makes the reflective lookup fail, which is only logged.
     */
    private void initializeDefaults() {
        if (!preferenceExists(R.string.SettingsRoamingLimitKey)) {
            // first run
            getDefaultPrefBool(R.string.SettingsRoamingLimitKey, true);
        }
        if (!preferenceExists(R.string.SettingsRoamingFacebookLimitKey)) {
            // first run
            getDefaultPrefStr(R.string.SettingsRoamingFacebookLimitKey, true);
        }
        if (!preferenceExists(R.string.SettingsRoamingHeadlinesLimitKey)) {
            // first run
            getDefaultPrefStr(R.string.SettingsRoamingHeadlinesLimitKey, true);
        }
        if (!preferenceExists(R.string.SettingsRoamingTwitterLimitKey)) {
            // first run
            getDefaultPrefStr(R.string.SettingsRoamingTwitterLimitKey, true);
        }
    }

    /* General methods */

    /**
     * Get any preference as String.
     * 
     * @param key
     * @return null on invalid params or failure
     */
    @SuppressWarnings("unchecked")
    public String getPreference(String key) {
        // Returns null for a null or empty key, a missing key, or a stored type outside the five
        // listed. Reads the whole map so the stored type can be checked first. For example,
        // Boolean true gives "true" and Integer 5 gives "5".
        String retval = null;
        if (key != null && key.length() > 0) {
            Map<String, ?> prefs = sparkPreferences.getAll();
            if (prefs != null) {
                Object pref = prefs.get(key);
                if (pref != null) {
                    if (pref instanceof String) {
                        retval = (String) pref;
                    } else if (pref instanceof Boolean || pref instanceof Float || pref instanceof Integer
                            || pref instanceof Long) {
                        retval = pref.toString();
                    } else {
                        Log.error(TAG, "Unknown Preference class: " + pref.getClass().getSimpleName());
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Set any preference
     * 
     * @param key
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(String key, Object value) {
        int resultFlag;
        // Dispatches on runtime type to the typed setters. A null value returns false here and
        // does not remove the key, unlike setPreference(String, String).
        if (key != null && key.length() > 0 && value != null) {
            // type determination: string, bool, float, int, long
            if (value instanceof String) {
                resultFlag = (setPreference(key, (String) value)) ? 1 : 0;
            } else if (value instanceof Boolean) {
                resultFlag = (setPreference(key, ((Boolean) value).booleanValue())) ? 1 : 0;
            } else if (value instanceof Float) {
                resultFlag = (setPreference(key, ((Float) value).floatValue())) ? 1 : 0;
            } else if (value instanceof Integer) {
                resultFlag = (setPreference(key, ((Integer) value).intValue())) ? 1 : 0;
            } else if (value instanceof Long) {
                resultFlag = (setPreference(key, ((Long) value).longValue())) ? 1 : 0;
            } else {
                // Other types, such as Double or a string set, are not stored and make this return
                // false.
                resultFlag = 0;
                Log.error(TAG, "Unknown or unsupported Preference class: " + value.getClass().getSimpleName());
            }
        } else {
            resultFlag = 0;
        }

        return (resultFlag == 1) ? true : false;
    }

    /**
     * Set any preference with the key based upon a resource string id.
     * 
     * @param resId
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(int resId, Object value) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return setPreference(key, value);
            }
        }
        return false;
    }

    /* Boolean */
    public boolean getPreference(String key, boolean defVal) {
        boolean retval = defVal;
        if (key != null) {
            try {
                // SharedPreferences throws ClassCastException when the key holds another type. The
                // error is logged and defVal is returned.
                retval = sparkPreferences.getBoolean(key, defVal);
            } catch (ClassCastException cce) {
                Log.error(TAG, cce.getMessage());
            }
        }
        return retval;
    }

    public boolean setPreference(String key, boolean value) {
        if (key == null) {
            return false;
        }
        sparkPreferencesEditor.putBoolean(key, value);
        // commit() writes synchronously and returns false if the write to storage failed.
        return sparkPreferencesEditor.commit();
    }

    /* Float */
    public float getPreference(String key, float defVal) {
        float retval = defVal;
        if (key != null) {
            try {
                retval = sparkPreferences.getFloat(key, defVal);
            } catch (ClassCastException cce) {
                Log.error(TAG, cce.getMessage());
            }
        }
        return retval;
    }

    public boolean setPreference(String key, float value) {
        if (key == null) {
            return false;
        }
        sparkPreferencesEditor.putFloat(key, value);
        return sparkPreferencesEditor.commit();
    }

    /* Integer */
    public int getPreference(String key, int defVal) {
        // Catches any Exception, not only ClassCastException, so any failure falls back to defVal.
        Integer retval = defVal;
        if (key == null) {
            return retval;
        }
        try {
            retval = sparkPreferences.getInt(key, defVal);
        } catch (Exception cce) {
            Log.error(TAG, cce.getMessage());
        }
        return retval;
    }

    public boolean setPreference(String key, int value) {
        if (key == null) {
            return false;
        }
        sparkPreferencesEditor.putInt(key, value);
        return sparkPreferencesEditor.commit();
    }

    /* Long */
    public long getPreference(String key, long defVal) {
        Long retval = defVal;
        if (key == null) {
            return retval;
        }
        try {
            retval = sparkPreferences.getLong(key, defVal);
        } catch (ClassCastException cce) {
            Log.error(TAG, cce.getMessage());
        }
        return retval;
    }

    public boolean setPreference(String key, long value) {
        if (key == null) {
            return false;
        }
        sparkPreferencesEditor.putLong(key, value);
        return sparkPreferencesEditor.commit();
    }

    /* String */
    public String getPreference(String key, String defVal) {
        String retval = defVal;
        if (key != null) {
            try {
                retval = sparkPreferences.getString(key, defVal);
            } catch (ClassCastException cce) {
                Log.error(TAG, cce.getMessage());
            }
        }
        return retval;
    }

    public boolean setPreference(String key, String value) {
        // A null value removes the key, so later typed reads of it return their defaults.
        if (value == null) {
            // Removes key-value pair instead of storing it (which is handled here as a null
            // parameter value.
            sparkPreferencesEditor.remove(key);
        } else {
            sparkPreferencesEditor.putString(key, value);
        }
        return sparkPreferencesEditor.commit();
    }

    /**
     * Get a preference with the key based upon a resource string id and assuming the return type is
     * a String.
     * 
     * @param resId
     * @return null on invalid params or failure or the found preference
     */
    public String getPreference(int resId) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return getPreference(key);
            }
        }
        return null;
    }

    /**
     * Get a preference with the key based upon a resource string id and assuming the return type is
     * a boolean.
     * 
     * @param resId
     * @param defVal
     * @return defVal on invalid params or failure or the found preference
     */
    public boolean getPreference(int resId, boolean defVal) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                defVal = getPreference(key, defVal);
            }
        }
        return defVal;
    }

    /**
     * Set a preference with the key based upon a resource string id and assuming the return type is
     * a boolean.
     * 
     * @param resId
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(int resId, boolean value) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return setPreference(key, value);
            }
        }
        return false;
    }

    /**
     * Get a preference with the key based upon a resource string id and assuming the return type is
     * a float.
     * 
     * @param resId
     * @param defVal
     * @return defVal on invalid params or failure or the found preference
     */
    public float getPreference(int resId, float defVal) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                defVal = getPreference(key, defVal);
            }
        }
        return defVal;
    }

    /**
     * Set a preference with the key based upon a resource string id and assuming the return type is
     * a float.
     * 
     * @param resId
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(int resId, float value) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return setPreference(key, value);
            }
        }
        return false;
    }

    /**
     * Get a preference with the key based upon a resource string id and assuming the return type is
     * a int.
     * 
     * @param resId
     * @param defVal
     * @return defVal on invalid params or failure or the found preference
     */
    public int getPreference(int resId, int defVal) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                defVal = getPreference(key, defVal);
            }
        }
        return defVal;
    }

    /**
     * Set a preference with the key based upon a resource string id and assuming the return type is
     * a int.
     * 
     * @param resId
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(int resId, int value) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return setPreference(key, value);
            }
        }
        return false;
    }

    /**
     * Get a preference with the key based upon a resource string id and assuming the return type is
     * a long.
     * 
     * @param resId
     * @param defVal
     * @return defVal on invalid params or failure or the found preference
     */
    public long getPreference(int resId, long defVal) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                defVal = getPreference(key, defVal);
            }
        }
        return defVal;
    }

    /**
     * Set a preference with the key based upon a resource string id and assuming the return type is
     * a long.
     * 
     * @param resId
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(int resId, long value) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return setPreference(key, value);
            }
        }
        return false;
    }

    /**
     * Get a preference with the key based upon a resource string id and assuming the return type is
     * a String.
     * 
     * @param resId
     * @param defVal
     * @return defVal on invalid params or failure or the found preference
     */
    public String getPreference(int resId, String defVal) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return getPreference(key, defVal);
            }
        }
        return defVal;
    }

    /**
     * Set a preference with the key based upon a resource string id and assuming the return type is
     * a String.
     * 
     * @param resId
     * @param value
     * @return true on success; false otherwise
     */
    public boolean setPreference(int resId, String value) {
        if (sContext != null) {
            String key = sContext.getString(resId);
            if (key != null) {
                return setPreference(key, value);
            }
        }
        return false;
    }

    /**
     * Get a default (constant-based) Boolean preference.
     * 
     * @param keyResId
     *            - resource id of preference key
     * @param init
     *            - if true, the resulting value is stored in the Preferences
     * @return the preference (which is initialized if needed)
     */
    public boolean getDefaultPrefBool(int keyResId, boolean init) {
        // sContext is dereferenced before the try block, so a null context throws instead of
        // returning false.
        final String key = sContext.getString(keyResId);
        boolean value = false;

        if (key != null && key.length() > 0) {
            try {
                // The key text must be a valid Java field name in R.bool. For example, key "abc"
                // looks up R.bool.abc_default.
                final Field dv = R.bool.class.getDeclaredField(key + "_default");
                // R fields are static, so the object passed to getInt is ignored.
                final int resId = dv.getInt(dv);
                final boolean defVal = sContext.getResources().getBoolean(resId);

                // A stored value wins over the resource default. Any reflection or resource
                // failure leaves value false.
                value = getPreference(key, defVal);
                // initialize in Preferences if requested; getPreference() does
                // not do this for us
                if (init) {
                    // With init set, the value is written back even when it is already stored,
                    // which costs one commit per call.
                    setPreference(key, value);
                }
            } catch (Exception e) {
                Log.error(TAG, e.getMessage());
            }
        }
        return value;
    }

    /**
     * Get a default (constant-based) Integer preference.
     * 
     * @param keyResId
     *            - resource id of preference key
     * @param init
     *            - if true, the resulting value is stored in the Preferences
     * @return the preference (which is initialized if needed)
     */
    public int getDefaultPrefInt(int keyResId, boolean init) {
        final String key = sContext.getString(keyResId);
        // Returns 0 when the key is empty or the R.integer "<key>_default" lookup fails.
        int value = 0;

        if (key != null && key.length() > 0) {
            try {
                final Field dv = R.integer.class.getDeclaredField(key + "_default");
                final int resId = dv.getInt(dv);
                final int defVal = sContext.getResources().getInteger(resId);

                value = getPreference(key, defVal);
                // initialize in Preferences if requested; getPreference() does
                // not do this for us
                if (init) {
                    setPreference(key, value);
                }
            } catch (Exception e) {
                Log.error(TAG, e.getMessage());
            }
        }
        return value;
    }

    /**
     * Get a default (constant-based) String preference.
     * 
     * @param keyResId
     *            - resource id of preference key
     * @param init
     *            - if true, the resulting value is stored in the Preferences
     * @return the preference (which is initialized if needed)
     */
    public String getDefaultPrefStr(int keyResId, boolean init) {
        final String key = sContext.getString(keyResId);
        // Returns null when the key is empty or the R.string "<key>_default" lookup fails.
        String value = null;

        if (key != null && key.length() > 0) {
            try {
                final Field dv = R.string.class.getDeclaredField(key + "_default");
                final int resId = dv.getInt(dv);
                final String defVal = sContext.getResources().getString(resId);

                value = getPreference(key, defVal);
                // initialize in Preferences if requested; getPreference() does
                // not do this for us
                if (init) {
                    setPreference(key, value);
                }
            } catch (Exception e) {
                Log.error(TAG, e.getMessage());
            }
        }
        return value;
    }

    /**
     * Return true if the required preference exists in storage, false otherwise.
     * 
     * @param key
     *            the name of the preference to check.
     * @return boolean the function returns true if exists, false otherwise.
     */
    public boolean preferenceExists(String key) {
        boolean retval = false;
        if (sparkPreferences != null && key != null) {
            retval = sparkPreferences.contains(key);
        }
        return retval;
    }

    /**
     * Return true if the required preference exists in storage, false otherwise.
     * 
     * @param resId
     * @return boolean the function returns true if exists, false otherwise.
     * @see #preferenceExists(String)
     */
    public boolean preferenceExists(int resId) {
        // Unlike getKey(), a null sContext throws here.
        return preferenceExists(sContext.getString(resId));
    }

    /**
     * Get preference key identified by the resource id.
     * 
     * @param resId
     * @return key
     */
    public String getKey(int resId) {
        return (sContext == null) ? null : sContext.getString(resId);
    }

    /**
     * Standardized system-wide Preference lookup.
     */
    public String getSystemPreference(String key) {
        return getPreference(key);
    }

    /**
     * Standardized system-wide Preference settings.
     */
    public void setSystemPreference(String key, String value) {
        setPreference(key, value);
    }

    /**
     * Add a listener for any changes to the required preference key. Null keys or listeners are
     * ignored.
     * 
     * @param key
     *            - the preference key name
     * @param listener
     *            - the actual listener
     */
    public void addListener(String key, PreferenceChangeListener listener) {
        // Each key maps to a plain HashSet, so the same listener is kept only once per key. Only
        // the outer map is synchronized, not the sets.
        if (key != null && listener != null) {
            Set<PreferenceChangeListener> listeners = preferencesListenersMap.get(key);
            if (listeners == null) {
                listeners = new HashSet<PreferenceChangeListener>();
                preferencesListenersMap.put(key, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * Add a listener for any changes to the set of provided keys.
     * 
     * @param keys
     *            - list of keys to observe
     * @param listener
     *            - the actual listener
     * @see #addListener(String, PreferenceChangeListener)
     */
    public void addListener(List<String> keys, PreferenceChangeListener listener) {
        if (keys != null) {
            for (String key : keys) {
                addListener(key, listener);
            }
        }
    }

    /**
     * Remove a listener for the required preference key. Null keys or listeners are ignored.
     * 
     * @param key
     *            - the preference key name
     * @param listener
     *            - the actual listener to remove
     */
    public void removeListener(String key, PreferenceChangeListener listener) {
        if (key != null && listener != null) {
            Set<PreferenceChangeListener> listeners = preferencesListenersMap.get(key);
            if (listeners != null) {
                // An emptied set stays in the map.
                listeners.remove(listener);
            }
        }
    }

    /**
     * Remove listeners for the set of provided keys.
     * 
     * @param keys
     *            - list of keys to observe
     * @param listener
     *            - the actual listener
     * @see #removeListener(String, PreferenceChangeListener)
     */
    public void removeListener(List<String> keys, PreferenceChangeListener listener) {
        if (keys != null) {
            for (String key : keys) {
                removeListener(key, listener);
            }
        }
    }

    /**
     * Notify all preference listeners registered for the given Preference key of the change of
     * value. Nothing is done for a null key.
     * 
     * @param key
     * @param newValue
     */
    private void notifyListeners(String key, Object newValue) {
        // The key's set is iterated directly. A listener must not add or remove listeners for the
        // same key from inside preferenceChanged.
        if (key != null) {
            Set<PreferenceChangeListener> listeners = preferencesListenersMap.get(key);
            if (listeners != null) {
                for (PreferenceChangeListener listener : listeners) {
                    listener.preferenceChanged(key, newValue);
                }
            }
        }
    }

    /**
     * Called for every write to this file, including this class's own commits, so local setters
     * also reach the listeners.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // getPreference(key) reads the whole map once more just for this log line.
        Log.debug(TAG, "Preference \"" + key + "\" has changed to " + getPreference(key));
        Map<String, ?> values = sharedPreferences.getAll();
        // If the file is now empty, nobody is notified. A key removed from a non-empty file is
        // reported with a null value.
        if (values != null && values.keySet().size() > 0) {
            notifyListeners(key, values.get(key));
        }
    }

    /**
     * System-wide listener for Preference changes.
     */
    public interface PreferenceChangeListener {

        /**
         * Notify listener of the new value for the given Preference key.
         * 
         * @param key
         *            - preference key name
         * @param value
         *            - new value
         */
        void preferenceChanged(String key, Object value);

    }
}
