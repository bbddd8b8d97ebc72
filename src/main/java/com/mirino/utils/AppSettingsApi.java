/*
 * Builds a GET request for a named content file under BASE_URL, sends it, and returns the response
 * body as a string. Callers set fields through chained setters, then call execute, which checks
 * the required ones, copies each set field into a fresh ApiUrl as a query parameter, and sends the
 * URL with the user agent header. Only a 2xx status yields the body; other statuses give null.
 */
package com.mirino.utils;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettingsApi {
	private final String TAG = L.TAG+getClass().getSimpleName();
	private String file;
	private String hdMode;
	private String country;
	private String productVersion;
	private String oem;
	private boolean useChinaCdn;
	private String userAgent;
	private String guid;
	private String locale;
	private String email;
	private boolean glMode;

	/**
	 * Public and mutable; each ApiUrl made by the no-argument constructor reads it at that moment,
	 * so a change affects only later execute calls.
	 */
	public static String BASE_URL = "https://eb.content.example/content/";
	private static final String PARAM_HD_MODE = "hd_mode";
	private static final String PARAM_COUNTRY = "country";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_OEM = "oem";
	private static final String PARAM_USE_CHINA_CDN = "use_chinese_cdn";
	private static final String PARAM_LOCALE = "locale";
	private static final String PARAM_GUID = "guid";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_GL_MODE = "gl_mode";

	/**
	 * These are the only two values setHdMode accepts; hd_mode is sent only when one of them was
	 * set.
	 */
	public static final String LABEL_HDPLUS = "hd_plus";
	public static final String LABEL_LEGACY = "legacy";

	private static final String PARAM_USER_AGENT = "USER-AGENT";

	public AppSettingsApi setCountry(String country) {
		this.country = country;
		return this;
	}

	public AppSettingsApi setProductVersion(String ver) {
		this.productVersion = ver;
		return this;
	}

	public AppSettingsApi setOem(String oem) {
		this.oem = oem;
		return this;
	}

	public AppSettingsApi setUseChinaCdn(boolean useChinaCdn) {
		this.useChinaCdn = useChinaCdn;
		return this;
	}

	/**
	 * Rejects any other label with a RuntimeException; a null mode throws NullPointerException
	 * from the equals call.
	 */
	public AppSettingsApi setHdMode(String mode) {
		if(mode.equals(LABEL_HDPLUS) || mode.equals(LABEL_LEGACY))
			this.hdMode = mode;
		else throw new RuntimeException("HdMode is none of "+LABEL_HDPLUS+" or "+LABEL_LEGACY);
		return this;
	}

	public AppSettingsApi setUserAgent(String ua) {
		this.userAgent = ua;
		return this;
	}

	public AppSettingsApi setGuid(String guid) {
		this.guid = guid;
		return this;
	}

	public AppSettingsApi setLocale(String locale) {
		this.locale = locale;
		return this;
	}

	public AppSettingsApi setFile(String file) {
		this.file = file;
		return this;
	}

	public AppSettingsApi setEmail(String email) {
		this.email = email;
		return this;
	}

	public AppSettingsApi setGlMode(boolean glMode) {
		this.glMode = glMode;
		return this;
	}

	/**
	 * Each call builds a new ApiUrl from the current fields, so the same configured instance can
	 * be executed again without the duplicate-parameter check in addParam firing.
	 */
	public String execute() throws HttpRequest.HttpRequestException {
		String body;
		// Required fields are checked before anything is sent; a missing or empty one throws
		// RuntimeException and no request is made.
		if(file == null || file.isEmpty()) throw new RuntimeException("Filename can't be null");

		if(userAgent == null || userAgent.isEmpty()) throw new RuntimeException("UserAgent can't be null");

		ApiUrl apiUrl = new ApiUrl().buildPath(file);

		if(country == null || country.isEmpty()) throw new RuntimeException("Country can't be null");
		apiUrl.addParam(PARAM_COUNTRY, country);

		if(oem == null || oem.isEmpty()) throw new RuntimeException("Oem can't be null");
		apiUrl.addParam(PARAM_OEM, oem);

		if(productVersion == null || productVersion.isEmpty()) throw new RuntimeException("Product version can't be null");
		apiUrl.addParam(PARAM_VERSION, productVersion);

		// The CDN flag appears only when true, whereas gl_mode below is always sent as true or
		// false.
		if(useChinaCdn) {
			apiUrl.addParam(PARAM_USE_CHINA_CDN, true);
		}

		if (hdMode != null && !hdMode.isEmpty()){
			apiUrl.addParam(PARAM_HD_MODE, hdMode);
		}

		if(guid != null && !guid.isEmpty())
			apiUrl.addParam(PARAM_GUID, guid);

		if(locale != null && !locale.isEmpty())
			apiUrl.addParam(PARAM_LOCALE,locale);

		if(email != null && !email.isEmpty())
			apiUrl.addParam(PARAM_EMAIL,email);

		apiUrl.addParam(PARAM_GL_MODE,glMode);

		Log.i(TAG, "APIURL = " + apiUrl.buildUrl());
		HttpRequest httpRequest = HttpRequest.get(apiUrl.buildUrl())
				.header(PARAM_USER_AGENT, userAgent)
				.followRedirects(true)
				.acceptGzipEncoding().uncompress(true)
				.connectTimeout(5000).readTimeout(5000);
		try {
			// Reading a response header makes the request go out; a failure here is only logged,
			// not thrown.
			String xpath = httpRequest.header("X-path");
			Log.i(TAG,"X-Path : "+xpath);
		} catch (Exception e) {
			Log.e(TAG,"exception in getting X-Path header");
			e.printStackTrace();
		}

		try {

			// Example: 200 returns the body, while 404 and 500 both return null, so callers cannot
			// tell a missing file from a server error by the return value.
			if ((httpRequest.code() >= 200) && (httpRequest.code() < 300)) {
				Log.i(TAG,"Response successful for file : "+file);
				body = httpRequest.body();
			} else if (httpRequest.code() == HttpURLConnection.HTTP_NOT_FOUND) {
				Log.i(TAG,"Response successful for file : "+file);
				body = null;
			} else {
				Log.i(TAG,"connection failed "+httpRequest.code()+"for file "+file);
				body = null;
			}
		} catch (HttpRequest.HttpRequestException e) {
			Log.e(TAG,"exception in sending cloud request");
			throw e;
		}
		return body;
	}

	/**
	 * Accumulates a base URL plus a map of query parameters that buildUrl joins into one URL.
	 */
	private class ApiUrl {

		private final Map<String, String> params;
		private String baseUrl;

		public ApiUrl(String baseUrl) {
			params = new HashMap<String, String>();
			this.baseUrl = baseUrl;
		}

		public ApiUrl() {
			this(BASE_URL);
		}

		/**
		 *
		 * @param urlElements must contain elements of the path separated by '/',
		 * no '/' prefix is needed. builder will take care of adding '/' in the
		 * path
		 */
		public ApiUrl buildPath(Object... urlElements) {
			// Example: elements "a" and "b" give BASE_URL + "a/b"; the separator goes only between
			// elements, so BASE_URL must already end with a slash.
			StringBuilder sb = new StringBuilder(baseUrl);

			for (int i = 0; i < urlElements.length; i++) {
				sb.append(urlElements[i]);

				if (i < urlElements.length - 1) {
					sb.append("/");
				}
			}

			// Overwrites baseUrl, so a second call appends after the first path rather than
			// starting again from the base.
			this.baseUrl = sb.toString();
			return this;
		}

		@Override
		public String toString() {
			return this.baseUrl;
		}

		public URL buildUrl() {
			StringBuilder b = new StringBuilder(baseUrl);
			try {
				if (params.size() > 0) {
					// Parameter order follows HashMap iteration, which is not defined; only names
					// and separators are fixed, e.g. {country=US} gives base + "?country=US".
					List<String> keys = new ArrayList<String>(params.keySet());
					for (int i = 0; i < keys.size(); i++) {
						b.append(i == 0 ? "?" : "&");

						String param = keys.get(i);
						b.append(param).append("=");
						b.append(URLEncoder.encode(params.get(param), "UTF-8"));
					}
				}
				System.out.println(b.toString());
				return new URL(b.toString());
			} catch (Throwable t) {
				// User will never encounter the exception unless developer made
				// a mistake.
				throw new RuntimeException(t);
			}
		}

		public void addParam(String name, Object value) {
			addParam(name, value.toString());
		}

		public void addParam(String name, String value) {
			// Each name may be set once per ApiUrl; null or empty values are rejected rather than
			// sent as blank parameters.
			if (params.containsKey(name)) {
				throw new RuntimeException("paramater '" + name
						+ "' already defined");
			}
			if (name == null || name.isEmpty()) {
				throw new RuntimeException("parameter name can not be empty");
			}
			if (value == null || value.isEmpty()) {
				throw new RuntimeException("value of parameter '" + name
						+ "' can not be empty");
			}

			params.put(name, value);
		}

		public void addParam(String key, int value) {
			addParam(key, Integer.toString(value));
		}

		public void addParam(String key, boolean value) {
			addParam(key, Boolean.toString(value));
		}
	}

}
