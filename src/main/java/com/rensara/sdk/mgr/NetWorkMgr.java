/*
 * Sends the SDK's account and payment requests to its HTTP server: logins and registration,
 * verification codes, password resets, recharge and purchase orders, the point balance, config and
 * key fetches, and Google Play purchase checks. Most methods share one pattern inside a task given
 * to EGTurAsyncTask.runAsyncParallel. They build a NameValuePair list from the arguments and from
 * the app, channel and device data held by EGSDKImpl, append an MD5 sign of that list, POST or GET
 * it, parse the reply with EGParserJson and pass the result to the callback from inside that task.
 * Requests that send uid and token read them from EGSDKImpl.getUserInfo(), so they depend on a
 * user being set there. Login and registration paths write the current user to EGSDKMgr.mUserInfo,
 * and the balance request caches its value in the static egpoint. initPaymentParams and
 * handleGGPayByServer do their work on the calling thread instead.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.pay.gp.GGPay;
import com.rensara.sdk.pay.gp.Purchase;
import com.rensara.sdk.third.fbv4.Fb;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGTurAsyncTask;
import com.rensara.utils.EGUtil;
import com.rensara.utils.PayConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetWorkMgr {
	/**
	 * Callback for requests that return a NetworkResult; resultCode is always passed as
	 * result.code, and the call is made from inside the task run by EGTurAsyncTask, not from the
	 * thread that started the request.
	 */
	public static interface EGNetCallBack {
		public void onResult(int resultCode, final NetworkResult result);
	}

	/**
	 * Code and message pair filled by EGParserJson; the default code -3 equals the networkErr
	 * value, so a result that is never set reads as a network failure.
	 */
	public static class NetworkResult {
		public int code = -3;
		public String result;

		/**
		 * Marks a transport failure: code -3 with the first entry of reasons.
		 */
		public void networkErr() {
			code = -3;
			result = reasons[0];
		}

		/**
		 * Marks a server-side failure: code -1 with the second entry of reasons.
		 */
		public void serverErr() {
			code = -1;
			result = reasons[1];
		}
	}

	private static String TAG = "NetWorkMgr";
	/**
	 * Passed as third_type by loginFastDeviceInternal to mark a fast login by device id; FBLogin
	 * is the value the Facebook path sends instead.
	 */
	private static String DeviceLogin = "1";
	private static String FBLogin = "2";
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static NetWorkMgr mInstance;

	/**
	 * Indexed by networkErr (0) and serverErr (1); reordering the array swaps the two messages.
	 */
	private static String[] reasons = { "please check your network",
			"server is error" };

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the class
	 * has no instance fields, so all state lives in statics and in the SDK singletons.
	 */
	public static NetWorkMgr getInstance() {
		if (mInstance == null) {
			mInstance = new NetWorkMgr();
		}
		return mInstance;
	}

	/**
	 * Creates a recharge order. It reads uid and token from the current user info and the provider
	 * id from EGSDKMgr.mPayInfo, so both must be filled before the call.
	 */
	public void doRequestRechargeOrderId(final String totalMoney,
			final String currency, final String egPointCount,
			final EGNetCallBack callback) {
		EGUtil.log(TAG, "doRequestRechargeOrderId ......");
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();
				Context context = sdkInstance.getContext();
				EGSDK.UserInfo userInfo = sdkInstance.getUserInfo();
				Map<String, String> info = EGSDKMgr.getInstance().mPayInfo;

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", userInfo.longUid));
				params.add(new BasicNameValuePair("access_token", userInfo.token));
				params.add(new BasicNameValuePair("pay_platform_id", info.get("PaySDK-ProviderId")));
				// The amount fields are sent only as a set: if any of the three is null, none is
				// added, and because the sign is computed later from this same list, they are then
				// left out of the signature too.
				if (totalMoney!=null && currency!=null && egPointCount!=null) {
					params.add(new BasicNameValuePair("total_money", totalMoney));
					params.add(new BasicNameValuePair("currency", currency));
					params.add(new BasicNameValuePair("eg_point_count", egPointCount));
				}
				params.add(new BasicNameValuePair("app_id", EGSDKImpl
						.getInstance().getAppId()));
				params.add(new BasicNameValuePair("app_name", EGSDKImpl
						.getInstance().getAppName()));
				params.add(new BasicNameValuePair("app_platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("pay_phone_type", "android"));
				params.add(new BasicNameValuePair("pay_phone_pattern", EGUtil
						.getLocalInfo()));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(context)));
				// The sign is computed over every parameter added so far and appended last; a
				// parameter added after this line would be sent but not covered by the signature.
				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));

				String getOrderUrl = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/recharge_order/create";
				String json = EGHttpUtil.post(getOrderUrl, params);
				EGUtil.log(TAG, "doRequestRechargeOrderId " + getOrderUrl + " "
						+ json);

				// When parserGetOrderId returns null, no callback is made, so the caller gets no
				// answer at all for this request.
				NetworkResult result = EGParserJson.parserGetOrderId(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Last known point balance as text; it stays "-100" until a balance request succeeds with code
	 * 0 and is overwritten only then.
	 */
	public static String egpoint = "-100";

	/**
	 * Fetches the point balance with a GET; on success it stores the value in egpoint before
	 * calling the callback, so the callback can read either.
	 */
	public void doRequestEGPoint(final EGNetCallBack callback) {
		EGUtil.log(TAG, "doRequestEGPoint ......");
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("uid", sdkInstance
						.getUserInfo().longUid));
				params.add(new BasicNameValuePair("access_token", sdkInstance
						.getUserInfo().token));
				// The sign is taken over the list, but the request itself is a query string built
				// by hand from the same values; adding or renaming a parameter means changing both
				// places, or the signature will not match what is sent. Only the sign is
				// URL-encoded with UTF-8 before it is appended.
				String sign = EGUtil.getMd5Sign(params);

				String getBalanceUrl = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/get_egpoint" + "?uid=" + sdkInstance.getUserInfo().longUid
						+ "&app_id=" + sdkInstance.getAppId()
						+ "&platform_id=" + sdkInstance.CHANNEL_ID
						+ "&device_id=" + EGUtil.getDeviceId(sdkInstance.getContext())
						+ "&access_token=" + sdkInstance.getUserInfo().token
						+ "&sign=" + EGUtil.urlEncodeUtf8(sign);
				String json = EGHttpUtil.get(getBalanceUrl);
				// the request url carries the access token, so it is not logged
				EGUtil.log(TAG, "doRequestEGPoint " + json);

				NetworkResult result = EGParserJson.parserGetResult(json);

				// Only a code-0 reply updates egpoint; a failed reply leaves the previous balance
				// in place.
				if (result != null && result.code == 0) {
					egpoint = result.result;
				}

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Creates a purchase order from the goods and role data in EGSDKMgr.mPayInfo. order_type "110"
	 * takes the point branch and sends eg_point; any other type sends total_money with currency
	 * USD instead.
	 */
	public void doGetPurchaseOrderId(final String order_type,
			final EGNetCallBack callback) {
		EGUtil.log(TAG, "doGetPurchaseOrderId ......");
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();
				EGSDK.UserInfo userInfo = sdkInstance.getUserInfo();
				Map<String, String> info = EGSDKMgr.getInstance().mPayInfo;

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", userInfo.longUid));
				params.add(new BasicNameValuePair("cp_uid", userInfo.uid));
				params.add(new BasicNameValuePair("order_type", order_type));
				params.add(new BasicNameValuePair("role_id", info
						.get("role_id")));
				if ("110".equals(order_type)) {
					params.add(new BasicNameValuePair("eg_point", info.get("payPoint")));
					
					// The "thirdpay" setting, defaulting to "no", picks the pay-map key for
					// eg_point: "only" reads "egpoint", while any other value reads "payPoint".
					String thirdpay=EGUtil.getParam(sdkInstance.getContext(), "thirdpay", "no");
					if("only".equals(thirdpay)){
						params.add(new BasicNameValuePair("eg_point", info.get("egpoint")));
					}else{
						params.add(new BasicNameValuePair("eg_point", info.get("payPoint")));
					}
					
				} else {
					// price is parsed as an integer and divided by 100.0, so "499" becomes 4.99
					// and is sent as "4.99", while "100" is sent as "1.0". A missing or
					// non-numeric price makes Integer.valueOf throw inside the task, and then no
					// callback is made.
					String total_money = Integer
							.valueOf(info.get("price")) / 100.0 + "";
					params.add(new BasicNameValuePair("total_money", total_money));
					EGUtil.log(TAG, "doGetPurchaseOrderId ...... total_money"
							+ total_money);
					params.add(new BasicNameValuePair("currency", "USD"));
				}
				params.add(new BasicNameValuePair("goods_id", info
						.get("goodsId")));
				params.add(new BasicNameValuePair("goods_name", info
						.get("goodsName")));
				params.add(new BasicNameValuePair("goods_count", "1"));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("app_name", sdkInstance
						.getAppName()));
				params.add(new BasicNameValuePair("app_platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("pay_phone_type", "android"));
				params.add(new BasicNameValuePair("pay_phone_pattern", EGUtil
						.getLocalInfo()));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("pay_description", info
						.get("pay_description")));
				params.add(new BasicNameValuePair("access_token", sdkInstance
						.getUserInfo().token));
				params.add(new BasicNameValuePair("server_id", info
						.get("server_id")));
				params.add(new BasicNameValuePair("notify_cp_url", info
						.get("notify_cp_url")));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));

				String getOrderUrl = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/purchase_order/create";
				String json = EGHttpUtil.post(getOrderUrl, params);
				EGUtil.log(TAG, "doGetPurchaseOrderId " + getOrderUrl + " "
						+ json);

				NetworkResult result = EGParserJson.parserGetOrderId(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Pays the given order with points through the eg_pay endpoint, sending pwd unchanged as the
	 * password field together with the current user's uid and token.
	 */
	public void doResumeEGPoint(final String orderId, final String pwd,
			final EGNetCallBack callback) {
		EGUtil.log(TAG, "doResumeEGPoint ...... orderId = " + orderId);
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();
				EGSDK.UserInfo userInfo = sdkInstance.getUserInfo();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", userInfo.longUid));
				params.add(new BasicNameValuePair("device_id",
						EGUtil.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("order_id", orderId));
				params.add(new BasicNameValuePair("password", pwd));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("access_token", sdkInstance
						.getUserInfo().token));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));

				String egPayUrl = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/purchase_order/eg_pay";
				String json = EGHttpUtil.post(egPayUrl, params);
				EGUtil.log(TAG, "doResumeEGPoint " + egPayUrl + " " + json);

				NetworkResult result = EGParserJson.parserPostJson(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Resets a password by phone number, sending yzmNumber as the code and md5Pwd unchanged as
	 * new_password. Only app and device identity are added, so no logged-in user is needed.
	 */
	public void doPhoneChgPwd(final String md5Pwd, final String phoneNumber,
			final String yzmNumber, final EGNetCallBack callback) {
		EGUtil.log(TAG, "doPhoneChgPwd phoneNumber = " + phoneNumber);

		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phonenum", phoneNumber));
				params.add(new BasicNameValuePair("code", yzmNumber));
				params.add(new BasicNameValuePair("new_password", md5Pwd));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));

				String sign = EGUtil.getMd5Sign(params);

				params.add(new BasicNameValuePair("sign", sign));
				String resetPwdUrl = "http://api.gamesdk.example:8093/gameusersdk/user/phonenum_reset_password";
				String json = EGHttpUtil.post(resetPwdUrl, params);
				EGUtil.log(TAG, "doPhoneChgPwd " + resetPwdUrl + " " + json);

				NetworkResult result = EGParserJson.parserPostJson(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Fetches the SDK config with a fixed version "1". The reply is handed, together with the
	 * activity, to parserSyncCfg; this method has no callback, so a failed request shows up only
	 * in the log.
	 */
	public void doGetSyncCfg(final String platform_id, final String deviceId,
			final String appId, final Activity activity) {
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("app_id", appId));
				params.add(new BasicNameValuePair("platform_id", platform_id));
				params.add(new BasicNameValuePair("version", "1"));
				params.add(new BasicNameValuePair("os", "android"));
				params.add(new BasicNameValuePair("device_id", deviceId));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));

				String syncCfgUrl = "http://api.gamesdk.example:8093/gameusersdk/param/confirm";
				String json = EGHttpUtil.post(syncCfgUrl, params);
				EGUtil.log(TAG, "syncCfg " + syncCfgUrl + " " + json);

				EGParserJson.parserSyncCfg(json, activity);

			}
		});
	}

	/**
	 * Requests the Google key with a GET, using the same hand-built query pattern as
	 * doRequestEGPoint. The sign covers the three list values, and the reply goes with the
	 * activity to parserGoogleKeyJson.
	 */
	public void doGetGoogleKey(final String platform_id,
			final String deviceId, final String appId, final Activity activity) {
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("platform_id", platform_id));
				params.add(new BasicNameValuePair("device_id", deviceId));
				params.add(new BasicNameValuePair("app_id", appId));

				String sign = EGUtil.getMd5Sign(params);
				String syncGetKey = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/google_key/get" + "?app_id=" + appId
						+ "&platform_id=" + platform_id + "&device_id="
						+ deviceId + "&sign=" + EGUtil.urlEncodeUtf8(sign);
				String json = EGHttpUtil.get(syncGetKey);
				EGUtil.log(TAG, "syncGetKey " + syncGetKey + " GoogleKey json "
						+ json);

				EGParserJson.parserGoogleKeyJson(json, activity);

			}
		});
	}

	/**
	 * Logs in through a third-party id, registering it on the server if needed, in one fast_login
	 * call. The flag silent decides whether the returned user becomes the current one.
	 */
	public void doFastRegister(final String third_uid,
			final String third_type, final String third_name,
			final String third_password, final boolean silent,
			final EGSDK.LoginCallback callback) {
		// third_uid is not logged: the account password is derived from it
		EGUtil.log(TAG, "doFastRegister third_type="
				+ third_type + " third_name=" + third_name);
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("third_uid", third_uid));
				params.add(new BasicNameValuePair("third_type", third_type));
				params.add(new BasicNameValuePair("third_name", third_name));
				params.add(new BasicNameValuePair("third_password",
						third_password));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("phone_pattern", "android"));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));

				String fastRegUrl = "http://api.gamesdk.example:8093/gameusersdk/user/fast_login";
				String json = EGHttpUtil.post(fastRegUrl, params);
				EGUtil.log(TAG, "doFastRegister " + fastRegUrl + " " + json);

				EGSDK.UserInfo info = EGParserJson.parserFastRegister(json);

				// These fields are set locally rather than taken from the reply, so they are
				// present whatever the server answers.
				info.thirdUid = third_uid;
				info.thirdAccountType = third_type;
				info.silent = silent;
				// A silent call leaves EGSDKMgr.mUserInfo untouched. A non-silent call replaces it
				// even when info.code reports a failure, unlike doRegister and doLogin, which
				// store null on failure.
				if (!silent)
					EGSDKMgr.getInstance().mUserInfo = info;

				if (callback != null) {
					callback.onLoginResult(info.code, info);
				}

			}
		});
	}

	/**
	 * Verifies a phone code; type is passed through as given, and the parsed reply goes to the
	 * callback.
	 */
	public void doCheckYZM(final String phoneNumber, final String yzmNumber,
			final String type, final EGNetCallBack callback) {
		EGUtil.log(TAG, "doCheckYZM phoneNumber = " + phoneNumber + " yzmNumber="
				+ yzmNumber);

		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phone_num", phoneNumber));
				params.add(new BasicNameValuePair("code", yzmNumber));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));
				String yzmUrl = "http://api.gamesdk.example:8093/gameusersdk/user/check_code";
				String json = EGHttpUtil.post(yzmUrl, params);
				EGUtil.log(TAG, "doCheckYZM " + yzmUrl + " " + json);

				NetworkResult result = EGParserJson.parserPostJson(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Asks the server to send a verification code for the given account and phone; type is passed
	 * through as given.
	 */
	public void doSendYZM(final String account, final String phone,
			final String type, final EGNetCallBack callback) {
		EGUtil.log(TAG, "doSendYZM account = " + account + " phone=" + phone);

		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phone_number", phone));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("username", account));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));
				String yzmUrl = "http://api.gamesdk.example:8093/gameusersdk/code/get_code";
				String json = EGHttpUtil.post(yzmUrl, params);
				EGUtil.log(TAG, "doSendYZM " + yzmUrl + " " + json);

				NetworkResult result = EGParserJson.parserPostJson(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Asks the server to reset the password of account by email; only app and device identity are
	 * added, so no logged-in user is needed.
	 */
	public void doChgPwdByEmail(final String account, final String email,
			final EGNetCallBack callback) {
		EGUtil.log(TAG, "doChgPwdByEmail account = " + account + " email="
				+ email);

		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", account));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));
				String chgPWDByEmailUrl = "http://api.gamesdk.example:8093/gameusersdk/user/email_reset_password";
				String json = EGHttpUtil.post(chgPWDByEmailUrl, params);
				EGUtil.log(TAG, "doChgPwdByEmail " + chgPWDByEmailUrl + " "
						+ json);

				NetworkResult result = EGParserJson.parserPostJson(json);

				if (callback != null && result != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Registers a username and password. On code 0 the new user becomes EGSDKMgr.mUserInfo;
	 * otherwise mUserInfo is set to null, so a failed registration also clears any previous user.
	 */
	public void doRegister(final String username, final String password,
			final EGSDK.LoginCallback callback) {
		EGUtil.log(TAG, "doRegister .....");
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("phone_pattern", "android"));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));
				String regUrl = "http://api.gamesdk.example:8093/gameusersdk/user/regist";
				String json = EGHttpUtil.post(regUrl, params);
				EGUtil.log(TAG, "doRegister " + regUrl + " " + json);

				EGSDK.UserInfo info = EGParserJson.parserRegJson(json);
				EGSDKMgr.getInstance().mUserInfo = (info.code == 0 ? info
						: null);

				if (callback != null) {
					callback.onLoginResult(info.code, info);
				}

			}
		});
	}

	/**
	 * Logs in with new_pwd sent as password and old_pwd as old_password, with type passed through.
	 * The store-or-clear rule for mUserInfo is the same as in doRegister.
	 */
	public void doLogin(final String username, final String new_pwd,
			final String old_pwd, final String type,
			final EGSDK.LoginCallback callback) {
		EGUtil.log(TAG, "doLogin .....");
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("login_name", username));
				params.add(new BasicNameValuePair("password", new_pwd));
				params.add(new BasicNameValuePair("old_password", old_pwd));
				params.add(new BasicNameValuePair("phone_pattern", "android"));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));
				String loginUrl = "http://api.gamesdk.example:8093/gameusersdk/user/login";
				String json = EGHttpUtil.post(loginUrl, params);
				EGUtil.log(TAG, "doLogin " + loginUrl + " " + json);

				EGSDK.UserInfo info = EGParserJson.parserLoginJson(json);
				// Forces silent to false, whatever the parser left there, so the stored info reads
				// as a non-silent login.
				info.silent = false;
				EGSDKMgr.getInstance().mUserInfo = (info.code == 0 ? info
						: null);

				if (callback != null) {
					callback.onLoginResult(info.code, info);
				}

			}
		});
	}

	/**
	 * Fast login by device id. It clears the current user first, so a failure on any path leaves
	 * no user set.
	 */
	public void loginFastDeviceInternal(final EGSDK.LoginCallback callback) {
		EGSDKMgr.getInstance().mUserInfo = null;
		final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();
		Context context = sdkInstance.getContext();
		// The device id is first read from preferences, so the same third_uid is sent on later
		// runs. Only an empty stored value, or one containing "CannotGetDeviceId", triggers a
		// fresh lookup, and that result is saved whatever it is.
		String uid = EGPreference.readString(sdkInstance.getContext(),
				EGPreference.EG_SDK_DEVICEID);
		if (uid.equals("") || uid.contains("CannotGetDeviceId")) {
			uid = EGUtil.getDeviceId(context);
			EGPreference.saveString(sdkInstance.getContext(),
					EGPreference.EG_SDK_DEVICEID, uid);
		}

		// The password is the MD5 of the id, so a given device id always yields the same password.
		// If the id is null or still carries the marker, the callback gets code 2 and null info at
		// once, on the calling thread.
		if (uid != null && !uid.contains("CannotGetDeviceId")) {
			String pwd = EGUtil.md5(uid);
			doFastRegister(uid, DeviceLogin, null, pwd, false, callback);
		} else {
			callback.onLoginResult(2, null);
		}

	}

	/**
	 * Facebook fast login: it clears the current user and runs the Fb login. On success it uses
	 * the static token from Fb.FbUserInfo as third_uid, the MD5 of that token as the password and
	 * Name as third_name.
	 */
	public void loginFastFbInternal(final EGSDK.LoginCallback callback) {
		EGSDKMgr.getInstance().mUserInfo = null;
		Fb.getInstance().login(false, new Fb.LoginCallback() {

			@Override
			public void onLoginResult(Fb.FbUserInfo info, int code) {
				EGUtil.log(TAG, "loginFb result:" + code);
				// A nonzero code, null info and an empty or null token are all reported the same
				// way, as code 2 with null info, so the caller cannot tell these cases apart.
				if (code == 0) {
					if (info != null) {
						if (Fb.FbUserInfo.getBtoken() != null
								&& Fb.FbUserInfo.getBtoken().length() > 0) {
							String uid = Fb.FbUserInfo.getBtoken();
							String pwd = EGUtil.md5(uid);

							doFastRegister(uid, FBLogin, Fb.FbUserInfo.Name, pwd,
									false, callback);

						} else {
							callback.onLoginResult(2, null);
						}
					} else {
						callback.onLoginResult(2, null);
					}
				} else {
					callback.onLoginResult(2, null);
				}
			}
		});
	}

	/**
	 * Loads rensara.properties from the activity's assets into the static PayConfig fields, on the
	 * calling thread.
	 */
	public void initPaymentParams(Activity activity) {
		EGUtil.log(TAG, "init payment params ...");
		try {
			AssetManager assetManager = activity.getAssets();
			InputStream openfileInputStream = assetManager
					.open("rensara.properties");
			Properties properties = new Properties();
			// Properties.get returns null for an absent key, so a missing entry sets the matching
			// PayConfig field to null rather than failing.
			properties.load(openfileInputStream);
			PayConfig.FORTUMO_SERVER_ID = (String) properties
					.get("FORTUMO_SERVER_ID");
			PayConfig.FORTUMO_INAPP_SECRET = (String) properties
					.get("FORTUMO_INAPP_SECRET");
			PayConfig.MOLSecret_Key = (String) properties.get("MOLSecret_Key");
			PayConfig.MOLApplication_Code = (String) properties
					.get("MOLApplication_Code");
			PayConfig.MIMOPAY_merchantCode = (String) properties
					.get("MIMOPAY_merchantCode");
			PayConfig.MIMOPAY_secretKeyStaging = (String) properties
					.get("MIMOPAY_secretKeyStaging");
			PayConfig.MIMOPAY_secretKeyGateway = (String) properties
					.get("MIMOPAY_secretKeyGateway");
			PayConfig.cm_guid = (String) properties.get("cm_guid");
			PayConfig.cm_secretKey = (String) properties.get("cm_secretKey");
			PayConfig.upay_key = (String) properties.get("upay_key");
			PayConfig.upay_secret = (String) properties.get("upay_secret");
			PayConfig.upay_channelkey = (String) properties
					.get("upay_channelkey");
			PayConfig.mycard_KEY = (String) properties
					.get("mycard_KEY");
			PayConfig.mycard_FacserviceID = (String) properties
					.get("mycard_FacserviceID");
			EGUtil.log(TAG, "init payment params success");
		} catch (IOException e) {
			e.printStackTrace();
			EGUtil.log(TAG, "init payment params fail");
		}
	}

	/**
	 * Binds a username and password to the logged-in account, sending that account's uid and
	 * token. The reply is parsed by parserPostJson and passed to the callback.
	 */
	public void doBindingRegister(final String username, final String password,
			final EGNetCallBack callback) {
		EGUtil.log(TAG, "doBindingRegister .....");
		EGTurAsyncTask.runAsyncParallel(new Runnable() {

			@Override
			public void run() {
				final EGSDKImpl sdkInstance = EGSDKImpl.getInstance();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("uid", sdkInstance
						.getUserInfo().longUid));
				params.add(new BasicNameValuePair("access_token", sdkInstance
						.getUserInfo().token));
				params.add(new BasicNameValuePair("platform_id",
						sdkInstance.CHANNEL_ID));
				params.add(new BasicNameValuePair("phone_pattern", "android"));
				params.add(new BasicNameValuePair("device_id", EGUtil
						.getDeviceId(sdkInstance.getContext())));
				params.add(new BasicNameValuePair("app_id", sdkInstance
						.getAppId()));

				String sign = EGUtil.getMd5Sign(params);
				params.add(new BasicNameValuePair("sign", sign));
				String regUrl = "http://api.gamesdk.example:8093/gameusersdk/user/regist_bind";
				String json = EGHttpUtil.post(regUrl, params);
				EGUtil.log(TAG, "doBindingRegister " + regUrl + " " + json);

				NetworkResult result = EGParserJson.parserPostJson(json);

				if (callback != null) {
					callback.onResult(result.code, result);
				}

			}
		});
	}

	/**
	 * Sends a Google Play purchase to the server for handling.
	 * @param p the purchase
	 * @return the parsed server answer
	 */
	public boolean handleGGPayByServer(Purchase p) {
		// Unlike the request methods above, this runs on the calling thread and returns only after
		// the POST finishes. The purchase's original JSON and signature are sent as signed_data
		// and google_signature.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("signed_data", p.getOriginalJson()));
		params.add(new BasicNameValuePair("google_signature", p.getSignature()));
		params.add(new BasicNameValuePair("app_id", EGSDKImpl.getInstance()
				.getAppId()));
		params.add(new BasicNameValuePair("uid", EGSDKImpl.getInstance()
				.getUserInfo().longUid));
		params.add(new BasicNameValuePair("access_token", EGSDKImpl.getInstance()
				.getUserInfo().token));
		params.add(new BasicNameValuePair("device_id", EGUtil
				.getDeviceId(EGSDKImpl.getInstance().getContext())));
		params.add(new BasicNameValuePair("platform_id", EGSDKImpl.getInstance().CHANNEL_ID));
		
		// As in the other requests, the sign covers every parameter added before it, including the
		// two Google fields.
		String sign = EGUtil.getMd5Sign(params);
		params.add(new BasicNameValuePair("sign", sign));
		
		String json = EGHttpUtil.post(GGPay.EG_GGPAY_NOTIFY_URL, params);
		EGUtil.log(TAG, "handleGGPayByServer ......>>> "
				+ GGPay.EG_GGPAY_NOTIFY_URL + " ---->" + json);
		// The boolean result is whatever parserGGJson makes of the server reply.
		return EGParserJson.parserGGJson(json);
	}
}
