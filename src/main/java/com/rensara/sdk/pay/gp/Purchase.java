package com.rensara.sdk.pay.gp;

/** A Google Play purchase: its original JSON and its signature, as the store hands them over. */
public class Purchase {
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String originalJson, String signature) {
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
