package com.bravirel.assembly.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置: string values kept in the app's shared preferences. A null value clears the key.
 */
public class ConfiguRation {
    private static final String NAME = "configuration";

    private SharedPreferences mShared;

    public ConfiguRation(Context context) {
        mShared = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void shardString(String key, String value) {
        mShared.edit().putString(key, value).commit();
    }

    public String getShardString(String key, String def) {
        return mShared.getString(key, def);
    }
}
