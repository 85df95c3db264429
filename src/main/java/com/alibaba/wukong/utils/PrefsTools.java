/*
 * Wraps the app's default SharedPreferences in one shared instance so callers can read and write
 * int, long, boolean and String values by key. init stores a Context. getDefaultPreferences
 * fetches the preferences from that Context on first use and caches them, and every getter and
 * setter goes through it. Until init receives a non-null Context, setters write nothing and
 * getters return 0, false or an empty string instead of their defaultValue. Every write ends in
 * apply, which chooses an asynchronous or synchronous save by API level.
 */
package com.alibaba.wukong.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefsTools {

    private Context mContext = null;
    private SharedPreferences mDefaultPrefs = null;

    private PrefsTools() {

    }

    /**
     * Holder class idiom: instance is created the first time getInstance touches InstanceHolder,
     * and JVM class initialization makes that creation happen once even with concurrent callers.
     */
    static class InstanceHolder {
        public static PrefsTools instance = new PrefsTools();
    }

    public static PrefsTools getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Must run before any read or write. A later call replaces the Context, but preferences
     * already cached in mDefaultPrefs stay in use.
     */
    public void init(Context context) {
        mContext = context;
    }

    public SharedPreferences getDefaultPreferences() {

        SharedPreferences preferences;
        // A null Context clears the cache and yields null, which every caller treats as having no
        // storage.
        if (mContext == null) {
            mDefaultPrefs = null;
            preferences = mDefaultPrefs;
        } else if (mDefaultPrefs != null) {
            preferences = mDefaultPrefs;
        } else {
            mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            preferences = mDefaultPrefs;
        }

        return preferences;
    }

    public void setInt(String key, int value) {

        if (getDefaultPreferences() != null) {
            SharedPreferences.Editor editor = getDefaultPreferences().edit();
            editor.putInt(key, value);
            apply(editor);
        }
    }

    public int getInt(String key, int defaultValue) {

        SharedPreferences sp = getDefaultPreferences();

        if (sp != null) {
            return sp.getInt(key, defaultValue);
        }

        // Without preferences this returns 0 rather than defaultValue; getLong, getBoolean and
        // getString follow the same pattern with 0, false and an empty string.
        return 0;
    }

    public void setLong(String key, long value) {

        SharedPreferences sp = getDefaultPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, value);
            apply(editor);
        }
    }

    public long getLong(String key, long defaultValue) {

        SharedPreferences sp = getDefaultPreferences();

        if (sp != null) {
            return sp.getLong(key, defaultValue);
        }

        return 0;
    }

    public void setBoolean(String key, boolean value) {

        SharedPreferences sp = getDefaultPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, value);
            apply(editor);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {

        SharedPreferences sp = getDefaultPreferences();

        if (sp != null) {
            return sp.getBoolean(key, defaultValue);
        }

        return false;
    }

    public void setString(String key, String value) {

        // An empty key or a null value is dropped silently, so this method cannot set a String
        // entry to null.
        if(TextUtils.isEmpty(key))
            return;

        if (value == null)
            return;

        SharedPreferences sp = getDefaultPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            apply(editor);
        }
    }

    public String getString(String key, String defaultValue) {

        SharedPreferences sp = getDefaultPreferences();

        if (sp != null) {
            return sp.getString(key, defaultValue);
        }

        return "";
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void apply(SharedPreferences.Editor editor) {

        // apply() queues the disk write in the background and returns at once; commit() writes
        // synchronously and blocks the caller.
        if (AndroidTools.isCompatibleApiLevel(Build.VERSION_CODES.GINGERBREAD)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
