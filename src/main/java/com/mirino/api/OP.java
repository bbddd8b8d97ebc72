/*
 * Posts store and app information to an ads service and fetches ad data for a package, tagging
 * both requests with L.GUID.
 */
package com.mirino.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OP {
	public static String OP_BASE_URL = "https://ads-service.example/op";
	public static String OP_APPINFO = OP.OP_BASE_URL + "/appinfo";
	public static String OP_ADS = OP.OP_BASE_URL + "/ads?id=";
	static String TAG = L.TAG + "OP";

	public static String PostAppInfo(String store, String jsontext) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("obj", jsontext));
		nvp.add(new BasicNameValuePair("store", store));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		util.postData(OP_APPINFO, nvp);
		return null;
	} 

	public static Map<String, String> getAds(String pkg) {
		// With a pkg of p1 the URL ends in /ads?id=p1&guid= followed by L.GUID; pkg is not
		// encoded.
		return util.read(OP_ADS + pkg + "&guid=" + L.GUID, null, new String[] { "info" });
	}


}
