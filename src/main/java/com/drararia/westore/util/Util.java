/*
 * Int and String counterparts of Run's preference helpers, reading and writing the default
 * SharedPreferences with apply. A key stored as one type and read as another makes the
 * SharedPreferences getter throw ClassCastException, so each key must keep a single type.
 */
package com.drararia.westore.util;

import android.content.Context;
import android.preference.PreferenceManager;

/** 与 Run 的布尔设置存在同一份 SharedPreferences 中 */
public class Util {

	public static void savePrefs(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}

	public static void savePrefs(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static int loadOptionInt(Context context, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}

	public static String loadOptionString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}
}
