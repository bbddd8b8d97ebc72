package com.mirino.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the cloud's app-match table: the rows each store found (om, gm, az, gj), the search
 * results per package and store, and the similar apps. Rows are ';'-separated, one a line.
 */
public class AM {
	/**
	 * Not final, so it can be repointed at run time, as StandInSettings does.
	 */
	public static String AM_BASE_URL = "https://appsmatch-service.example/am";

	/**
	 * data is the list the store found for pkg, each entry after a ';'.
	 */
	public static String updateSearchResult(String pkg, String store, String data) {
		// Capacity four matches the four pairs; every AM request carries the guid.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("pkg", pkg));
		nvp.add(new BasicNameValuePair("store", store));
		nvp.add(new BasicNameValuePair("data", data));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		return util.postData(AM_BASE_URL + "/searchresult", nvp);
	}

	/**
	 * These four only fix the store code, the same codes getAppInfo and searchPkg read back.
	 */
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
		// pkg and guid go in the query string, so both are URL-encoded. util.read needs every
		// listed key in the reply: one missing key makes the whole result null.
		return util.read(AM_BASE_URL + "/appinfo?pkg=" + util.encode(pkg) + "&guid=" + util.encode(L.GUID),
				null, new String[] { "om", "az", "gm", "gj", "refresh" });
	}

	/**
	 * Per store (om, gj, az, gm) the rows of the apps its search found for pkg, and refresh.
	 */
	public static Map<String, String> searchPkg(String pkg) {
		return util.read(AM_BASE_URL + "/searchpkg?pkg=" + util.encode(pkg) + "&guid=" + util.encode(L.GUID),
				null, new String[] { "om", "gj", "az", "gm", "refresh" });
	}

	/**
	 * The rows of the apps similar to pkg as info, and refresh. The sg lists, when given, are
	 * reported with the request.
	 */
	public static Map<String, String> getSimilar(String pkg, String sg1, String sg2, String sg3) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(5);
		nvp.add(new BasicNameValuePair("pkg", pkg));
		nvp.add(new BasicNameValuePair("guid", L.GUID));
		// Each list keeps its position: with sg2 null, sg3 is still sent as sg3, not as sg2.
		String[] sg = { sg1, sg2, sg3 };
		for (int i = 0; i < sg.length; i++)
			if (sg[i] != null)
				nvp.add(new BasicNameValuePair("sg" + (i + 1), sg[i]));
		// nvp is never null here, so unlike the other reads this one is a POST.
		return util.read(AM_BASE_URL + "/similar", nvp, new String[] { "info", "refresh" });
	}
}
