/*
 * Turns the server's answer strings into NetworkResult or UserInfo values, and stores the synced
 * config and the Google key in preferences. Every public method goes through parser, which tells
 * three cases apart. A null answer is a network error. Text that is not JSON, or whose code is
 * missing or not an int, is a server error. Otherwise the parsed code decides which field is read.
 */
package com.rensara.utils;

import android.content.Context;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.mgr.NetWorkMgr.NetworkResult;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the server's answers: JSON objects such as {"code":0,"msg":"...", ...}. */
public class EGParserJson {
	private static final String TAG = "EGParserJson";

	/** the answer's code, and on success the value under key, else its msg */
	private static NetworkResult parser(String json, String key) {
		NetworkResult result = new NetworkResult();
		if (json == null) {
			result.networkErr();
			return result;
		}
		try {
			JSONObject obj = new JSONObject(json);
			result.code = obj.getInt("code");
			// optString gives "" for an absent key, so {"code":0} read with key order_id yields
			// code 0 and result "".
			result.result = obj.optString(result.code == 0 ? key : "msg");
		} catch (JSONException e) {
			result.serverErr();
		}
		return result;
	}

	public static NetworkResult parserPostJson(String json) {
		return parser(json, "msg");
	}

	public static NetworkResult parserGetResult(String json) {
		return parser(json, "result");
	}

	public static NetworkResult parserGetOrderId(String json) {
		return parser(json, "order_id");
	}

	/** never null: a failure gives its code */
	private static EGSDK.UserInfo parserUser(String json) {
		EGSDK.UserInfo info = new EGSDK.UserInfo();
		// The user fields are read only when parser found code 0; null or unparsable answers keep
		// the error code parser set.
		NetworkResult result = parser(json, "msg");
		info.code = result.code;
		if (info.code == 0) {
			try {
				JSONObject obj = new JSONObject(json);
				info.longUid = obj.getString("uid");
				info.uid = obj.getString("cp_uid");
				info.token = obj.getString("access_token");
			} catch (JSONException e) {
				// A success answer that lacks uid, cp_uid or access_token is reported as code -1.
				// Fields read before the missing one stay set.
				info.code = -1;
			}
		}
		return info;
	}

	public static EGSDK.UserInfo parserRegJson(String json) {
		return parserUser(json);
	}

	public static EGSDK.UserInfo parserLoginJson(String json) {
		return parserUser(json);
	}

	public static EGSDK.UserInfo parserFastRegister(String json) {
		return parserUser(json);
	}

	/** stores each value of the answer's data for EGUtil.getParam */
	public static void parserSyncCfg(String json, Context context) {
		// Nothing is stored for a nonzero code. Keys are saved one at a time, so a JSONException
		// part-way leaves the keys saved before it in place.
		if (parser(json, "msg").code != 0) {
			return;
		}
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				EGPreference.saveString(context, EGUtil.CFG_PREFIX + key,
						data.getString(key));
			}
		} catch (JSONException e) {
			EGUtil.log(TAG, "parserSyncCfg " + e);
		}
	}

	public static void parserGoogleKeyJson(String json, Context context) {
		// The key is saved only on code 0. A success answer without google_key saves "", which
		// readString cannot tell apart from unset.
		NetworkResult result = parser(json, "google_key");
		if (result.code == 0) {
			EGPreference.saveString(context, EGPreference.EG_SDK_GOOGLEKEY,
					result.result);
		}
	}

	/** true when the server found the purchase paid */
	public static boolean parserGGJson(String json) {
		return parser(json, "msg").code == 0;
	}
}
