/*
 * Registry keeps a fixed table of module descriptors, built once in the singleton constructor, and
 * stores each module's enabled flag and position in PreferencesManager under the keys className +
 * "_enabled" and className + "_index". Both Registry.init and PreferencesManager.init must run
 * before the first getInstance call, because the constructor builds descriptors that read and
 * write preferences. A state change travels through storage: setModuleEnabled writes the
 * preference, PreferencesManager calls back ModuleInfoImpl.preferenceChanged for that key, and
 * that method updates the cached field and notifies every RegistryListener. Callers read the
 * cached values through the ModuleInfo objects returned by getModuleList.
 */
package com.evtelor.spark.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evtelor.spark.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides system-wide management for Modules.
 */
public class Registry {
    private static final String TAG = "util.Registry";
    private static volatile Registry instance;
    private static Context sContext;

    /**
     * Callbacks fired after a module's cached enabled flag or index changes because its stored
     * preference changed.
     */
    public interface RegistryListener {
        public void onModuleStateChange(final String name, final boolean enabled);
        public void onModuleIndexChange(final String name, final int oldIndex, final int newIndex);
    }

    public interface ModuleInfo {
        public String getName();
        public String getClassName();
        public boolean isEnabled();
        public Drawable getIcon(Context context);
        public int getIndex();
        public com.evtelor.spark.Module getModule();
    }

    /**
     * A non-static inner class, so preferenceChanged can reach the enclosing Registry's notify
     * methods and listener set.
     */
    private class ModuleInfoImpl implements ModuleInfo, Comparable<ModuleInfo>,
            PreferencesManager.PreferenceChangeListener {
        private String name;
        private String className;
        private boolean enabled;
        private int index;
        private int iconResourceId;
        private Drawable icon;

        /**
         * Stored values win over the given defaults. The default is written back only when the
         * read value equals it, so a missing key gets initialized and a different stored value is
         * left alone. For example, with a stored index of 4 and a default of 5, index becomes 4
         * and nothing is written.
         */
        private ModuleInfoImpl(String name, String className, boolean defaultEnabled, int index, int iconResourceId) {
            final PreferencesManager pm = PreferencesManager.getInstance();
            this.name = name;
            this.className = className;
            enabled = pm.getPreference(className + "_enabled", defaultEnabled);
            if (enabled == defaultEnabled) pm.setPreference(className + "_enabled", defaultEnabled);
            pm.addListener(className + "_enabled", this);
            this.index = pm.getPreference(className + "_index", index);
            if (this.index == index) pm.setPreference(className + "_index", index);
            pm.addListener(className + "_index", this);
            this.iconResourceId = iconResourceId;
        }

        @Override
        public int compareTo(ModuleInfo other) {
            // Sorts by ascending index. For example, Weather (0) compared with Deals (3) gives -3.
            // getModuleList does not sort, so this ordering is for callers.
            return this.index - other.getIndex();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getClassName() {
            return className;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public Drawable getIcon(Context context) {
            // The drawable is loaded lazily from the first context passed in and cached after
            // that. A resource id of zero or less yields null.
            if (iconResourceId > 0 && icon == null) {
                icon = context.getResources().getDrawable(iconResourceId);
            }
            return icon;
        }

        @Override
        public com.evtelor.spark.Module getModule() {
            // reflection for getting singleton module instance
            try {
                // Expects the module class to expose a public static no-argument getInstance. Any
                // lookup or invocation failure is rethrown as an unchecked exception naming the
                // module and class.
                final Class<?> moduleClass = Class.forName(className);
                final Method instanceMethod = moduleClass.getMethod("getInstance", (Class<?>[])null);
                return (com.evtelor.spark.Module) instanceMethod.invoke(null, (Object[])null);
            } catch (Exception ex) {
                throw new RuntimeException("Cannot reflect Module '" + name + "' class for=" + className, ex);
            }
        }

        @Override
        public String toString() {
            return "ModuleInfo [" + name + "] #" + index;
        }

        @Override
        public void preferenceChanged(String key, Object newValue) {
            // Any exception is logged, not propagated. If a key is removed, newValue is null, and
            // the resulting exception is logged too.
            try {
                if (key.equals(className + "_enabled")) {
                    // parseBoolean treats any text other than "true" (case-insensitive) as false.
                    // Listeners fire only when the value actually differs, so rewriting the same
                    // value is silent.
                    final boolean enabled = Boolean.parseBoolean(newValue.toString());
                    if (this.enabled != enabled) {
                        this.enabled = enabled;
                        notifyListenersStateChange(name, this.enabled);
                    }
                } else if (key.equals(className + "_index")) {
                    // The old index is captured before the field is overwritten, so listeners
                    // receive both positions.
                    final int index = Integer.parseInt(newValue.toString());
                    if (this.index != index) {
                        final int oldIndex = this.index;
                        this.index = index;
                        notifyListenersIndexChange(name, oldIndex, this.index);
                    }
                }
            } catch (Throwable t) {
                Log.error(TAG, "Error responding to PreferenceChange", t);
            }
        }
    }

    /**
     * Iteration over this synchronized set must hold its lock, which is what the notify methods
     * do.
     */
    private Set<RegistryListener> registryListeners = Collections.synchronizedSet(new HashSet<RegistryListener>());
    private ModuleInfo[] moduleInfoData;

    public static synchronized Registry getInstance() {
        if (instance == null) {
            instance = new Registry();
        }
        return instance;
    }

    /**
     * Initialize Registry. Must be called before {@link #getInstance()} call.
     * 
     * @param context
     *            Context to be preserved for any resources look-ups etc.
     */
    public static void init(Context context) {
        sContext = context;
    }

    // private constructor for initialization
    private Registry() {
        if (sContext == null) {
            throw new IllegalStateException("Registry has not been initialized");
        }
        // Each entry gives a display name, a module class, the default enabled state, the default
        // index and an icon resource. Array order is the registration order that getModuleList
        // returns.
        moduleInfoData = new ModuleInfoImpl[] {
                new ModuleInfoImpl("Weather", "com.evtelor.spark.modules.weather.WeatherModule", true, 0, R.drawable.actionbtn_weather_act),
                new ModuleInfoImpl("Shortcuts", "com.evtelor.spark.modules.shortcuts.ShortcutsModule", true, 1, R.drawable.shortcuts_icon),
                new ModuleInfoImpl("Headlines", "com.evtelor.spark.modules.headlines.HeadlinesModule", true, 2, R.drawable.headlines_icon),
                new ModuleInfoImpl("Deals", "com.evtelor.spark.modules.deals.DealsModule", true, 3, R.drawable.deals_icon),
                new ModuleInfoImpl("Social", "com.evtelor.spark.modules.social.SocialModule", true, 5, R.drawable.social_icon),
                new ModuleInfoImpl("Facebook", "com.evtelor.spark.modules.facebook.FacebookModule", true, 6, R.drawable.facebook_icon),
                new ModuleInfoImpl("Twitter", "com.evtelor.spark.modules.twitter.TwitterModule", true, 7, R.drawable.twitter_icon)
        };
    }

    /**
     * Returns a list of available modules, in registration order.
     * @return the modules
     */
    public List<ModuleInfo> getModuleList() {
        synchronized (moduleInfoData) {
            // The list is fixed-size and backed by the array, so set() on it writes through to
            // this table.
            return Arrays.asList(moduleInfoData);
        }
    }

    /**
     * Enables or disables Module.
     * @param moduleInfo
     * @param enabled
     */
    public void setModuleEnabled(final ModuleInfo moduleInfo, final boolean enabled) {
        try {
            // Compares against the cached state, so a matching value writes nothing. The cached
            // flag and the listeners are updated later, by the preference callback, not here.
            if (moduleInfo.isEnabled() != enabled) {
                final PreferencesManager pm = PreferencesManager.getInstance();
                pm.setPreference(moduleInfo.getClassName() + "_enabled", enabled);
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error enabling module", t);
        }
    }

    /**
     * Adds System-wide Registry listener that will listen for Module state (enabled/disabled) changes.
     * @param listener
     */
    public void addListener(RegistryListener listener) {
        if (!registryListeners.contains(listener)) {
            registryListeners.add(listener);
        }
    }

    /**
     * Removes System-wide Registry listener that listens for Module state (enabled/disabled) changes.
     * @param listener
     */
    public void removeListener(RegistryListener listener) {
        if (registryListeners.contains(listener)) {
            registryListeners.remove(listener);
        }
    }

    private void notifyListenersStateChange(final String moduleName, final boolean enabled) {
        // Each listener runs inside its own try block, so one failing listener does not stop the
        // rest from being notified.
        synchronized (registryListeners) {
            for (RegistryListener listener : registryListeners) {
                try {
                    listener.onModuleStateChange(moduleName, enabled);
                } catch (Throwable t) {
                    Log.error(TAG, "Unexpected error while notifying state listeners", t);
                }
            }
        }
    }

    private void notifyListenersIndexChange(final String name, final int oldIndex, final int newIndex) {
        synchronized (registryListeners) {
            for (RegistryListener listener : registryListeners) {
                try {
                    listener.onModuleIndexChange(name, oldIndex, newIndex);
                } catch (Throwable t) {
                    Log.error(TAG, "Unexpected error while notifying index listeners", t);
                }
            }
        }
    }

}
