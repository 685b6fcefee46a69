/*
 * Holds the payment providers' parameters as static strings shared by the whole process. Each one
 * is null until something assigns it. After EGSDKImpl.init, the two that StartTest checks read "".
 */
package com.rensara.utils;

/** The payment parameters, loaded from assets/rensara.properties. */
public class PayConfig {
	public static String FORTUMO_SERVER_ID;
	public static String FORTUMO_INAPP_SECRET;
	public static String MOLSecret_Key;
	public static String MOLApplication_Code;
	public static String MIMOPAY_merchantCode;
	public static String MIMOPAY_secretKeyStaging;
	public static String MIMOPAY_secretKeyGateway;
	public static String cm_guid;
	public static String cm_secretKey;
	public static String upay_key;
	public static String upay_secret;
	public static String upay_channelkey;
	public static String mycard_KEY;
	public static String mycard_FacserviceID;
}
