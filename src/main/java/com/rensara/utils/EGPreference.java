/*
 * Reads and writes strings in a single private SharedPreferences file named eg_sdk, reached
 * through any Context.
 */
package com.rensara.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class EGPreference {
	public static final String EG_SDK_DEVICEID = "eg_sdk_deviceid";
	public static final String EG_SDK_GOOGLEKEY = "eg_sdk_googlekey";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("eg_sdk", Context.MODE_PRIVATE);
	}

	/** the stored value, "" when unset */
	public static String readString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void saveString(Context context, String key, String value) {
		// commit writes synchronously, so the value is persisted by the time saveString returns.
		prefs(context).edit().putString(key, value).commit();
	}
}
