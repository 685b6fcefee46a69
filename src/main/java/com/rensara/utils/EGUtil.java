/*
 * Small helpers for the SDK: debug logging, lowercase hex MD5, request signing over sorted
 * name/value pairs, UTF-8 URL encoding, device id and model, and reading the config values that
 * parserSyncCfg saved under CFG_PREFIX.
 */
package com.rensara.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

public class EGUtil {
	/** the prefix under which parserSyncCfg stores the synced config */
	static final String CFG_PREFIX = "eg_sdk_cfg_";

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives the unsigned value 0..255 and %02x pads it, so byte -1 prints as
				// ff and byte 10 as 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	/** MD5 of the pairs sorted by name, as name=value joined by &, a null value as empty */
	public static String getMd5Sign(List<NameValuePair> params) {
		// Sorts a copy, so the caller's list keeps its order. Names compare with String.compareTo,
		// so uppercase sorts before lowercase. Collections.sort is stable, so equal names keep
		// their input order.
		List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair a, NameValuePair b) {
				return a.getName().compareTo(b.getName());
			}
		});
		StringBuilder s = new StringBuilder();
		for (NameValuePair p : sorted) {
			if (s.length() > 0) {
				s.append('&');
			}
			// Values are not URL-encoded before hashing: [b=2, a=x y] hashes the text a=x y&b=2.
			s.append(p.getName()).append('=')
					.append(p.getValue() == null ? "" : p.getValue());
		}
		return md5(s.toString());
	}

	public static String urlEncodeUtf8(String s) {
		try {
			// A null value encodes as "", which matches how getMd5Sign treats null. A space
			// becomes +.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ANDROID_ID, or a value holding CannotGetDeviceId when there is none */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A missing or empty ANDROID_ID is replaced, so callers never receive null or "".
		return id == null || id.length() == 0 ? "CannotGetDeviceId" : id;
	}

	public static String getLocalInfo() {
		return Build.MODEL;
	}

	/** the config value that the server's sync stored, else the default */
	public static String getParam(Context context, String key,
			String defaultValue) {
		String value = EGPreference.readString(context, CFG_PREFIX + key);
		// A stored "" counts as unset, so a config value synced as empty still yields the default.
		return value.length() == 0 ? defaultValue : value;
	}
}
