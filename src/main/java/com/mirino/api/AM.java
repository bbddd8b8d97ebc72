package com.mirino.api;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Client of the cloud's app-match table: the rows each store found (om, gm, az, gj), the search
 * results per package and store, and the similar apps. Rows are ';'-separated, one a line.
 */
public class AM {
	public static String AM_BASE_URL = "https://appsmatch-service.example/am";
	static String TAG = L.TAG + "AM";

	/**
	 * data is the list the store found for pkg, each entry after a ';'.
	 */
	public static String updateSearchResult(String pkg, String store, String data) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("pkg", pkg));
		nvp.add(new BasicNameValuePair("store", store));
		nvp.add(new BasicNameValuePair("data", data));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		return util.postData(AM_BASE_URL + "/searchresult", nvp);
	}

	public static String omPostAppInfo(String data) {
		return postAppInfo("om", data);
	}

	public static String gmPostAppInfo(String data) {
		return postAppInfo("gm", data);
	}

	public static String azPostAppInfo(String data) {
		return postAppInfo("az", data);
	}

	public static String gjPostAppInfo(String data) {
		return postAppInfo("gj", data);
	}

	/**
	 * data starts with a '#' header line; each further line is one row.
	 */
	static String postAppInfo(String store, String data) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("store", store));
		nvp.add(new BasicNameValuePair("data", data));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		return util.postData(AM_BASE_URL + "/appinfo", nvp);
	}

	/**
	 * Links a GetJar id to a package; returns the server's reply.
	 */
	public static String gjLinkID(String pkg, String gjId) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("pkg", pkg));
		nvp.add(new BasicNameValuePair("gj", gjId));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		return util.postData(AM_BASE_URL + "/gjlink", nvp);
	}

	/**
	 * The om, az, gm and gj rows of pkg and the refresh flag; null when the table has none.
	 */
	public static Map<String, String> getAppInfo(String pkg) {
		return read(AM_BASE_URL + "/appinfo?pkg=" + encode(pkg) + "&guid=" + encode(L.GUID), null,
				new String[] { "om", "az", "gm", "gj", "refresh" });
	}

	/**
	 * Per store (om, gj, az, gm) the rows of the apps its search found for pkg, and refresh.
	 */
	public static Map<String, String> searchPkg(String pkg) {
		return read(AM_BASE_URL + "/searchpkg?pkg=" + encode(pkg) + "&guid=" + encode(L.GUID), null,
				new String[] { "om", "gj", "az", "gm", "refresh" });
	}

	/**
	 * The rows of the apps similar to pkg as info, and refresh. The sg lists, when given, are
	 * reported with the request.
	 */
	public static Map<String, String> getSimilar(String pkg, String sg1, String sg2, String sg3) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(5);
		nvp.add(new BasicNameValuePair("pkg", pkg));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		String[] sg = { sg1, sg2, sg3 };
		for (int i = 0; i < sg.length; i++)
			if (sg[i] != null)
				nvp.add(new BasicNameValuePair("sg" + (i + 1), sg[i]));
		return read(AM_BASE_URL + "/similar", nvp, new String[] { "info", "refresh" });
	}

	/**
	 * GETs url (POSTs nvp when given) and maps each key of the JSON reply; a JSON null or "" is
	 * null. Null when the request fails or "success" is false.
	 */
	static Map<String, String> read(String url, List<NameValuePair> nvp, String[] keys) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			String res = (nvp == null) ? util.getResponse(url) : util.postData(url, nvp);
			JSONObject jo = new JSONObject(res);
			if (jo.getBoolean("success") == false)
				return null;
			for (String k : keys) {
				String v = jo.getString(k);
				if (v.matches("null") || v.matches(""))
					v = null;
				map.put(k, v);
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed :" + url + " E=" + e.toString());
			map = null;
		}
		return map;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
