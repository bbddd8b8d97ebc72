/*
 * Holds the shared log tag prefix, cloud endpoint URLs built from CC_BASE, and the install GUID.
 */
package com.mirino.api;

import java.util.Map;

public class L {
	public static String TAG = "Blue.API.";
	public static String CC_BASE = "https://cloud-service.example";
	public static String CC_REGISTER_USER_URL = CC_BASE +"/api/auth/registeremail";
	public static String CC_SEND_SMS_URL = CC_BASE +"/api/sendsms";
	public static String CC_LOGIN_USER = CC_BASE + "/api/auth/login";
	public static String CC_FORGOT_PASSWORD = CC_BASE + "/forgotpassword";
	public static String CC_SET_APP_INSTALL_STATUS = CC_BASE + "/api/sync/setappinstallstatus";
	public static String CC_APP_CLICK_STATS = CC_BASE + "/stats/appclickstats";
	public static String CC_APP_INSTALL_STATS = CC_BASE + "/stats/appinstallstats";
	/**
	 * GUID stays the placeholder until init is called; OP reads it at each call, so init must run
	 * first for requests to carry the real value.
	 */
	public static String GUID = "xxx-xxx-xxx-xxx-xxx";
	public static Map<String, String> Config = null;

	public static void init(String guid) {
		GUID = guid;
	}

}
