/*
 * Gives static access to one SharedPreferences instance kept in a static field. Callers can read
 * and write string values, clear everything, list keys and values, and register change listeners.
 * setSharedPreferences must be called first, because every other method dereferences the stored
 * instance, and a null one throws NullPointerException.
 */
package com.dallemex.mylio;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferencesHelper {
    static SharedPreferences _preferences;

    public static final String kMylioPrefsFilename = "MYLO";

    public static void setSharedPreferences(SharedPreferences preferences) {
        _preferences = preferences;
    }

    public static void setPreference(String strKey, String strValue) {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(strKey, strValue);
        // commit() writes synchronously before returning; its success flag is ignored here.
        editor.commit();
    }

    public static String getPreference(String strKey, String strDefault) {
        return _preferences.getString(strKey, strDefault);
    }

    public static void clearAllPreferences() {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.clear();
        editor.commit();
    }

    public static List<String> getKeys() {
        List<String> retVal = new ArrayList<String>();
        Map<String, ?> allEntries = _preferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            retVal.add(entry.getKey());
        }

        return retVal;
    }

    public static List<String> getValues() {
        List<String> retVal = new ArrayList<String>();
        Map<String, ?> allEntries = _preferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Values that are not strings are turned into text with toString(), e.g. an Integer 5
            // becomes "5".
            retVal.add(entry.getValue().toString());
        }

        return retVal;
    }

    static public void registerOnPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        _preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    static public void unregisterOnPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        _preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
