/*
 * Starts one StandIn server for the whole JVM and redirects the library to it. It overwrites the
 * static URL fields, sets the agent address as both a JVM property and a Robolectric system
 * property, and routes plain HTTP through the server as a proxy. Every call applies every setting
 * again, so a test that breaks a field can call point to restore it.
 */
package com.mirino.AppStores;

import com.mirino.api.AM;
import com.mirino.api.CC;
import com.mirino.api.OP;
import com.mirino.utils.AppSettingsApi;

import java.io.File;

import org.robolectric.shadows.ShadowSystemProperties;
import stubs.StandIn;

/**
 * Starts the stand-in once and points every setting at it: the URL fields, the agents' system
 * properties, and the JVM's HTTP proxy for the store addresses written inside methods.
 */
public class StandInSettings {
	static StandIn standIn;

	public static synchronized StandIn point() throws Exception {
		// The server is created on the first call only; later calls and tests share it and
		// whatever it has recorded.
		if (standIn == null)
			standIn = StandIn.start(0, "DE", new File("stubs"));
		String base = standIn.base;
		com.mirino.api.L.CC_BASE = base;
		com.mirino.api.L.CC_REGISTER_USER_URL = base + "/api/auth/registeremail";
		com.mirino.api.L.CC_SEND_SMS_URL = base + "/api/sendsms";
		com.mirino.api.L.CC_LOGIN_USER = base + "/api/auth/login";
		com.mirino.api.L.CC_FORGOT_PASSWORD = base + "/forgotpassword";
		com.mirino.api.L.CC_SET_APP_INSTALL_STATUS = base + "/api/sync/setappinstallstatus";
		CC.CC_GEO_URL = base + "/geo/";
		OP.OP_APPINFO = base + "/op/appinfo";
		OP.OP_ADS = base + "/op/ads?id=";
		AM.AM_BASE_URL = base + "/am";
		AppSettingsApi.BASE_URL = base + "/content/";
		GoogleMarket.GMS_BASE = base;
		GoogleMarket.GMS_URL = base + "/store/apps/details?id=";
		GoogleMarket.GMS_SEARCH = base + "/store/search?q=";
		GetJar.GJ_BASE = base;
		String agent = "127.0.0.1:" + standIn.port();
		System.setProperty("bst.windowsAgent.addr", agent);
		// SystemPropertiesProxy reads android.os.SystemProperties, which Robolectric answers from
		// these overrides, so the address is set there as well as in the JVM properties.
		ShadowSystemProperties.override("bst.windowsAgent.addr", agent);
		ShadowSystemProperties.override("bst.config.bstandroidport", String.valueOf(standIn.port()));
		// HttpURLConnection honours these properties for http URLs, so store addresses that are
		// fixed in code also reach the server; https requests are not routed this way.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
		return standIn;
	}
}
