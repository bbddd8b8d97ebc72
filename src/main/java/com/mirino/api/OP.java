package com.mirino.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OP {
	public static String OP_BASE_URL = "https://ads-service.example/op";
	public static String OP_APPINFO = OP.OP_BASE_URL + "/appinfo";
	public static String OP_ADS = OP.OP_BASE_URL + "/ads?id=";
	static String TAG = L.TAG + "OP";

	/**
	 * The server reply is discarded and this always returns null.
	 */
	public static String PostAppInfo(String store, String jsontext) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("obj", jsontext));
		nvp.add(new BasicNameValuePair("store", store));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		util.postData(OP_APPINFO, nvp);
		return null;
	} 

	public static Map<String, String> getAds(String pkg) {
		Map<String, String> map = new HashMap<String, String>();
		String res;
		// pkg is appended unencoded, giving "/ads?id=<pkg>&guid=<GUID>".
		String fqdn = OP_ADS + pkg +"&guid=" + L.GUID;			
		try {
			res = util.getResponse(fqdn);
			JSONObject jo = new JSONObject(res);

			// A false or missing "success" returns null; missing throws and also ends as null via
			// the catch.
			if (jo == null || jo.getBoolean("success") == false)
				return null;

			String[] keys = { "info" };

			for (String k : keys) {
				String v = jo.getString(k);
				// A JSON null reads as the string "null"; it and "" both map to null in the
				// result.
				if (v.matches("null") || v.matches(""))
					v = null;
				map.put(k, v);
			}

		} catch (Exception e) {
			Log.d(TAG, "Failed :" + fqdn + " E=" + e.toString());
			map = null;
		}

		return map;
	}


}
