package com.rensara.sdk.mgr;

import com.rensara.sdk.api.EGSDK;

import java.util.HashMap;
import java.util.Map;

public class EGSDKMgr {
	private static EGSDKMgr mInstance;

	/** the user logged in now, null when none */
	public volatile EGSDK.UserInfo mUserInfo;
	/** what the game fills before it orders: price, goodsId, goodsName, role_id, ... */
	public Map<String, String> mPayInfo = new HashMap<String, String>();

	public static synchronized EGSDKMgr getInstance() {
		if (mInstance == null) {
			mInstance = new EGSDKMgr();
		}
		return mInstance;
	}
}
