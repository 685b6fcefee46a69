/*
 * A plain stand-in for the Facebook sign-in, which can't be had here: it signs
 * in the Facebook user that the game's side (here a test) has set with setUser,
 * and answers a cancelled sign-in (null info, code 1) when none is set.
 */
package com.rensara.sdk.third.fbv4;

public class Fb {
	public static interface LoginCallback {
		public void onLoginResult(FbUserInfo info, int code);
	}

	public static class FbUserInfo {
		public static String Name;
		private static String mBtoken;

		public static String getBtoken() {
			return mBtoken;
		}
	}

	private static Fb mInstance;

	public static synchronized Fb getInstance() {
		if (mInstance == null) {
			mInstance = new Fb();
		}
		return mInstance;
	}

	/** the user that signs in next; a null token: none */
	public void setUser(String btoken, String name) {
		FbUserInfo.mBtoken = btoken;
		FbUserInfo.Name = name;
	}

	public void login(boolean silent, LoginCallback callback) {
		if (FbUserInfo.mBtoken == null) {
			callback.onLoginResult(null, 1);
		} else {
			callback.onLoginResult(new FbUserInfo(), 0);
		}
	}
}
