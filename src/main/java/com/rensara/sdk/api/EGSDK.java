/*
 * Declares the signed-in user's record, whose code starts at -3, and the callback that delivers a
 * code with that record.
 */
package com.rensara.sdk.api;

public interface EGSDK {
	public static class UserInfo {
		public int code = -3;
		public String uid;
		public String longUid;
		public String token;
		public boolean silent;
		public String thirdUid;
		public String thirdAccountType;
	}

	public static interface LoginCallback {
		public void onLoginResult(int code, UserInfo info);
	}
}
