package com.mirino.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * HTTP helpers on HttpURLConnection, so the JVM's proxy settings apply. Each returns the reply
 * body, unpacked when it is gzipped, or null when the request fails or the status is an error.
 */
public class util {
	static String TAG = L.TAG + "util";

	public static String getResponse(String url) {
		return request(url, null, null, null);
	}

	public static String getResponseWithUA(String url, String ua) {
		return request(url, null, ua, null);
	}

	public static String postData(String url, List<NameValuePair> nvp) {
		return request(url, nvp, null, null);
	}

	public static String postDataWithUA(String url, List<NameValuePair> nvp, String ua) {
		return request(url, nvp, ua, null);
	}

	public static String postNameValuesWithHeaders(String url, List<NameValuePair> nvp, Map<String, String> headers) {
		return request(url, nvp, null, headers);
	}

	/**
	 * A GET when nvp is null, else a POST of nvp as a form.
	 */
	static String request(String url, List<NameValuePair> nvp, String ua, Map<String, String> headers) {
		try {
			// For an error status, getInputStream throws, and the catch turns that into null.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			if (ua != null)
				con.setRequestProperty("User-Agent", ua);
			if (headers != null)
				for (Map.Entry<String, String> h : headers.entrySet())
					con.setRequestProperty(h.getKey(), h.getValue());
			if (nvp != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				// Encoded and sent as UTF-8, so non-ASCII values keep their characters.
				out.write(URLEncodedUtils.format(nvp, "UTF-8").getBytes("UTF-8"));
				out.close();
			}
			InputStream in = con.getInputStream();
			// Only gzip is unpacked; any other content encoding is returned as it arrived.
			if ("gzip".equalsIgnoreCase(con.getContentEncoding()))
				in = new GZIPInputStream(in);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; )
				body.write(buf, 0, n);
			in.close();
			// Always decoded as UTF-8, whatever charset the reply declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "Failed :" + url + " E=" + e.toString());
			return null;
		}
	}

	/**
	 * GETs url (POSTs nvp when given) and maps each key of the JSON reply. A JSON null reads as
	 * the string "null"; it and "" both map to null. Null when the request fails or "success" is
	 * false or missing.
	 */
	static Map<String, String> read(String url, List<NameValuePair> nvp, String[] keys) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			String res = (nvp == null) ? getResponse(url) : postData(url, nvp);
			// A failed request leaves res null, which throws here, so it also ends as null.
			JSONObject jo = new JSONObject(res);
			// getBoolean throws when success is missing, and the catch maps that to null as well.
			if (jo.getBoolean("success") == false)
				return null;
			for (String k : keys) {
				// getString throws on an absent key, so one missing key voids the whole map, not
				// just its entry.
				String v = jo.getString(k);
				// matches tests the whole string, and neither pattern has regex characters, so
				// this acts as equals.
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

	/**
	 * A null s throws inside encode and comes back as null, which concatenation writes as the text
	 * null.
	 */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
