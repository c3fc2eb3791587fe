/*
 * Stores and reads string key-value pairs in the app's private SharedPreferences file, reached
 * through one lazily created shared instance. initialize must receive a non-null Context before
 * anything else works. Until then, put and putAll do nothing, get returns its default, and getAll
 * hands back the map it was given. Once initialized, every method opens the same preferences file
 * named after this class. Writes go through one editor per call and are committed synchronously.
 */
package com.drarirex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class PersistenceUtils {

    /**
     * Used as the preferences file name, so every instance reads and writes the same file.
     */
    private static final String NAME = PersistenceUtils.class.getCanonicalName();
    private Context context;
    private boolean isInitialized;

    private static PersistenceUtils sharedInstance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PersistenceUtils getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PersistenceUtils();
        }
        return sharedInstance;
    }

    /**
     * Only the first non-null context is kept. Later calls, and calls with null, change nothing.
     */
    public void initialize(Context context) {
        if (!isInitialized && context != null) {
            this.context = context;
            isInitialized = true;
        }
    }

    public void put(String key, String value) {
        if (key != null && isInitialized) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Android's editor treats a null value as removing the key.
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    public void putAll(Map<String, String> keyToValueMap) {
        if (keyToValueMap != null && isInitialized) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            if (sharedPreferences != null) {
                // All entries share one editor, so they are written together by a single commit.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (Map.Entry<String, String> entry : keyToValueMap.entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
                editor.commit();
            }
        }
    }

    @Nullable
    public String get(String key) {
        return get(key, null);
    }

    @Nullable
    public String get(String key, String defaultValue) {
        if (key != null && isInitialized) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            if (sharedPreferences != null) {
                defaultValue = sharedPreferences.getString(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Builds a new map holding each key's stored value, or that key's value from the argument if
     * nothing is stored. For example, {"a": "x"} with "a" stored as "y" gives {"a": "y"}.
     */
    public Map<String, String> getAll(Map<String, String> keyToDefaultMap) {
        if (keyToDefaultMap != null && isInitialized) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            if (sharedPreferences != null) {
                Map<String, String> result = new HashMap<>();
                for (Map.Entry<String, String> entry : keyToDefaultMap.entrySet()) {
                    result.put(entry.getKey(), sharedPreferences.getString(entry.getKey(), entry.getValue()));
                }
                return result;
            }
        }
        // Before initialization this is the same map object the caller passed in, not a copy.
        return keyToDefaultMap;
    }

    private @Nullable
    SharedPreferences getSharedPreferences() {
        if (!isInitialized) {
            return null;
        }
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

}
