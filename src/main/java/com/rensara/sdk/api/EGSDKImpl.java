/*
 * A process-wide singleton that keeps the host activity, app id, app name and channel. On init it
 * hands them to NetWorkMgr, which loads the payment parameters and asks the server for the synced
 * config and the Google key, all keyed by the device id. The getters expose that state, and the
 * current user is read from EGSDKMgr.
 */
package com.rensara.sdk.api;

import android.app.Activity;
import android.content.Context;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGUtil;

public class EGSDKImpl implements EGSDK {
	private static EGSDKImpl mInstance;
	public String CHANNEL_ID;
	private Activity mActivity;
	private String mAppId;
	private String mAppName;

	/**
	 * Synchronized so that two first calls made at once still share one instance.
	 */
	public static synchronized EGSDKImpl getInstance() {
		if (mInstance == null) {
			mInstance = new EGSDKImpl();
		}
		return mInstance;
	}

	public void init(Activity activity, String appId, String appName,
			String channelId) {
		mActivity = activity;
		mAppId = appId;
		mAppName = appName;
		CHANNEL_ID = channelId;
		NetWorkMgr netWorkMgr = NetWorkMgr.getInstance();
		netWorkMgr.initPaymentParams(activity);
		String deviceId = EGUtil.getDeviceId(activity);
		netWorkMgr.doGetSyncCfg(channelId, deviceId, appId, activity);
		netWorkMgr.doGetGoogleKey(channelId, deviceId, appId, activity);
	}

	public Context getContext() {
		return mActivity;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppName() {
		return mAppName;
	}

	public UserInfo getUserInfo() {
		return EGSDKMgr.getInstance().mUserInfo;
	}
}
