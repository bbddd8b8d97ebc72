/*
 * Wraps the remote account and geo services in static helpers: each builds form pairs or a query
 * string, lets util do the HTTP call, and reads fields from the JSON reply. Request and parse
 * failures are caught, logged and turned into false or null for the caller to test. getUrls
 * combines the geo country with the version and oem from HDA.getUserData and system properties
 * into an ordered list of candidate file URLs.
 */
package com.mirino.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CC {

	public static String CC_BASE_GEO = "https://geo-service.example";
	public static String CC_GEO_URL = CC.CC_BASE_GEO + "/";
	public static String TAG = L.TAG + "CC";

	public static String getCountryFromGeoLocation() {
		String country = null;
		String str;
		try {
			// Only the first line of the plain-text reply is kept; a null reply makes split throw,
			// which is caught, so the method returns null.
			str = util.getResponseWithUA(CC_GEO_URL, "Bluestacks Cloud Geo Service, v1.0");
			String[] lines = str.split("\\n");
			country = lines[0];
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		}

		return country;
	}

	public static boolean changeAppInstallStatus(String email, String package_name, String signature) {
		boolean success = false;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("email", email));
		nvp.add(new BasicNameValuePair("pkg", package_name));
		nvp.add(new BasicNameValuePair("signature", signature));

		String res;
		try {
			res = util.postData(L.CC_SET_APP_INSTALL_STATUS, nvp);
			if (res != null) {
				JSONObject jo = new JSONObject(res);
				// Stays false when the reply is null, is not JSON, or lacks a boolean success
				// field.
				success = jo.getBoolean("success");
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString(), e);
			e.printStackTrace();
		}
		return success;
	}

	public static String ccSendSMS(String phone_no, String pin) {
		// The raw reply is returned unparsed, or null if the request throws.
		String url = L.CC_SEND_SMS_URL + "?phone_no=" + util.encode(phone_no) + "&pin=" + util.encode(pin);
		String res = null;
		try {
			res = util.getResponse(url);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		}

		return res;
	}

	public static Map<String, String> ccRegisterUser(String email, String phone) {
		Map<String, String> result = new HashMap<String, String>();

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("email", email));
		nvp.add(new BasicNameValuePair("phone", phone));

		String res;
		try {
			res = util.postData(L.CC_REGISTER_USER_URL, nvp);
			if (res == null)
				result = null;
			else {
				JSONObject jo = new JSONObject(res);
				// New users get pin, key, secret and need_password "false"; existing users get
				// only need_password "true". A missing field throws, and the whole result becomes
				// null.
				if (jo.getBoolean("is_new")) {
					result.put("pin", jo.getString("pin"));
                    result.put("key", jo.getString("bst_auth_key"));
                    result.put("secret", jo.getString("bst_auth_secret"));
					result.put("need_password", "false");
				} else
					result.put("need_password", "true");

			}
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	public static Map<String, String> ccLoginUser(String email, String password, String phone) {
		Map<String, String> result = new HashMap<String, String>();

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("email", email));
		nvp.add(new BasicNameValuePair("password", password));
		nvp.add(new BasicNameValuePair("phone", phone));

		String res;
		try {
			res = util.postData(L.CC_LOGIN_USER, nvp);
			if (res == null)
				result = null;
			else {
				JSONObject jo = new JSONObject(res);
				// On success the map holds pin, key, secret and success "true"; otherwise reason
				// and success "false". Null means no reply or an unreadable one.
				if (jo.getBoolean("success")) {
					result.put("pin", jo.getString("pin"));
					result.put("key", jo.getString("bst_auth_key"));
                	result.put("secret", jo.getString("bst_auth_secret"));
					result.put("success", "true");
				} else {
					result.put("reason", jo.getString("reason"));
					result.put("success", "false");
				}

			}
		}
		catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	public static boolean ccForgotPassword(String email) {
		boolean success = false;
		
		String url = String.format("%s?%s=%s", L.CC_FORGOT_PASSWORD, "email", util.encode(email));
		
		String res;
		
		try {
			res = util.getResponse(url);
			if (res != null) {
				JSONObject jo = new JSONObject(res);
				success = jo.getBoolean("success");
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		}
		
		
		return success;
	}
	
	// Candidate URLs, most specific first, ending with DEFAULT_URL
	public static List<String> getUrls(Context ctx, String URL_PREFIX, String DEFAULT_URL) {
		List<String> urls = new ArrayList<String>();
		String country = CC.getCountryFromGeoLocation();

		String version = null;
		String ext = "";
		String oem;
		boolean isGl;

		// ext keeps the last dot and what follows it, so a DEFAULT_URL of cfg.json gives .json;
		// with no dot, or a dot only at index 0, ext stays empty.
		int dotIndex = DEFAULT_URL.lastIndexOf('.');
		if (dotIndex > 0)
			ext = DEFAULT_URL.substring(dotIndex);

		// A null or empty geo answer falls back to US, so country is never null below.
		if (TextUtils.isEmpty(country))
			country = "US";

		try {
			Map<String, String> userData = HDA.getUserData(ctx);

			isGl = SystemPropertiesProxy.get(ctx, "bst.config.GlMode", "-1").equals("1");
			Log.d(TAG, "isgl = " +isGl);

			if (userData != null)
				version = userData.get("version");
			// The version from getUserData wins; the bst.config.version property is read only when
			// that is null or empty, including when getUserData returned null.
			if (TextUtils.isEmpty(version)) {
				version = 	SystemPropertiesProxy.get(ctx, "bst.config.version");

				Log.d(TAG, "version from sys prop = " + version);
			}
			oem = SystemPropertiesProxy.get(ctx, "bst.config.oem");

			Log.d(TAG, "oem from sys prop = " + oem);

			if (TextUtils.isEmpty(version)) {
				Log.d(TAG, "Got empty version. Returing " + DEFAULT_URL);
				// With no version at all, non-GL mode yields only URL_PREFIX + nogl + ext, and GL
				// mode yields only DEFAULT_URL.
				if (!isGl) {
					Log.d(TAG, "Got empty version. isGl = false");
					urls.add(URL_PREFIX+"nogl"+ext);
					return urls;
				} else {
					Log.d(TAG, "Got empty version. isGl = true");
					urls.add(DEFAULT_URL);
					return urls;
				}
			} else {
				// The version needs at least three dot-separated parts; with fewer, indexing parts
				// throws, the catch logs it, and only the URLs already added are returned. Non-GL
				// mode returns one URL from the first three parts plus _nogl.
				String[] parts = version.split("\\.");
				if (!isGl) {
					urls.add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+"_nogl"+ext);
					return urls;
				} else {
					if (country != null) {
						urls.add(URL_PREFIX+version+"."+country+ext);
						urls.add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+"."+country+ext);
					}

					urls.add(URL_PREFIX+version+"_"+oem+ext);
					urls.add(URL_PREFIX+version+ext);
					urls.add(URL_PREFIX+oem+ext);
					urls.add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+"_"+oem+ext);
					urls.add(URL_PREFIX+parts[0]+"."+parts[1]+"."+parts[2]+ext);
					urls.add(URL_PREFIX+parts[0]+"."+parts[1]+ext);
					urls.add(DEFAULT_URL);

				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getUserData Failed: " + e.toString());
			e.printStackTrace();
		}
		for (String u : urls) {
			Log.d(TAG, "getUrls :" + u);
		}
		return urls;
	}

}
