/*
 * Talks to a host-side agent over HTTP: URL builds each endpoint from the bst.windowsAgent.addr
 * property, and the request methods post form pairs or issue GETs through util, then read a
 * success flag, a pin or user fields from the JSON reply. addMyApp instead builds its own
 * multipart request to upload an app entry with an icon file. Each request method catches its
 * exceptions, logs them and reports failure as false or null.
 */
package com.mirino.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HDA {
	public static String POST_NOTIFICATION = "/shownotification"; 
	public static String GET_USER_DATA = "/getuserdata"; 
	public static String POST_FE_NOTIFICATION = "/showfenotification";
	public static String HDA_SAVE_EMAIL_PIN = "/saveccpin";
	public static String HDA_LOG_APP_CLICK = "/logappclick";
	public static String HDA_QUIT_FRONTEND = "/quitfrontend";
	public static String HDA_ADD_APP = "/addapp";
	public static String HDA_CC_PIN = "/ccpin";
	public static String TAG = L.TAG + "HDA";

	public static String getHdaUrl(String api) {
		String addr = System.getProperty("bst.windowsAgent.addr", "10.0.2.2:5357");
		return String.format("http://%s%s", addr, api);
	}

	public static String URL(Context ctx, String api) {
		//Try getting it from the system prop first
		String addr = SystemPropertiesProxy.get(ctx, "bst.windowsAgent.addr");
        	if (addr == null)
        		addr = "10.0.2.2:5357";
		return String.format("http://%s%s", addr, api);
	}

	public static Map<String, String> getUserData(Context ctx) {
		Map<String, String> map;
		// res starts as an empty string so the failure log shows an empty reply when the request
		// itself threw.
		String res = "";
		try {
			res = util.getResponse(URL(ctx, GET_USER_DATA));
			JSONObject jo = new JSONObject(res);
			// All three fields must be present; a missing one throws and the method returns null
			// instead of a partial map.
			map = new HashMap<String, String>();
			map.put("guid", jo.getString("guid"));
			map.put("email", jo.getString("email"));
			map.put("version", jo.getString("version"));
			
		} catch (Exception e) {
			Log.d(TAG, "getUserData Failed: res=" + res + " e=" + e.toString());
			e.printStackTrace();
			map = null;
		}
		return map;
	}

	public static String showFENotification(Context ctx, List<NameValuePair>nvp) {
		String result = null;
		try {
			String res = util.postData(URL(ctx, POST_FE_NOTIFICATION), nvp);
			Log.d(TAG, "showFENotification returned:" + res);
			// "OK" means only that a non-null reply arrived; the body is not inspected.
			if (res != null) 
				result = "OK";
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public static String showNotification(Context ctx, String displayTitle, String displayMsg) {
		String result = null;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("msgAction", "None"));
		nvp.add(new BasicNameValuePair("displayTitle", displayTitle));
		nvp.add(new BasicNameValuePair("displayMsg", displayMsg));
		// msgAction and imageUrl are fixed; only the title and message come from the caller.
		nvp.add(new BasicNameValuePair("imageUrl", "http://images.example/notification.png"));
		try {
			String res = util.postData(URL(ctx, POST_NOTIFICATION), nvp);
			if (res != null) 
				result = "OK";
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	public static boolean saveEmailToRegistry(Context ctx, String email) {
		boolean success = false;
		String res;
		
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
		nvp.add(new BasicNameValuePair("email", email));
		
		try {
			// Posts the email to the same saveccpin endpoint the key, secret and pin savers below
			// use; success is true only if the reply parses and its success flag is true.
			String url = URL(ctx, HDA_SAVE_EMAIL_PIN);
			res = util.postData(url, nvp);
			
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

        public static boolean saveCCKeysPinToRegistry(Context ctx, String key, String secret, String pin) {
                boolean success = false;
                String res;

                List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
                nvp.add(new BasicNameValuePair("key", key));
                nvp.add(new BasicNameValuePair("secret", secret));
                nvp.add(new BasicNameValuePair("pin", pin));
                        
                try {
                        // key, secret and pin go in one post; false covers no reply, unreadable
                        // JSON or a missing success field.
                        String url = URL(ctx, HDA_SAVE_EMAIL_PIN);
                        res = util.postData(url, nvp);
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


	
	public static boolean quitFrontent(Context ctx) {
		boolean success = false;
		String res;
		
		// The post carries no form pairs; reaching the endpoint is the command itself.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		
		try {
			String url = URL(ctx, HDA_QUIT_FRONTEND);
			res = util.postData(url, nvp);
			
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
	
	public static String getCCPinFromRegistry(Context ctx) {
		String pin;
		String res;
		
		try {
			String url = URL(ctx, HDA_CC_PIN);
			res = util.getResponse(url);
			if (res == null) 
				pin = null;
			else {
				JSONObject jo = new JSONObject(res);
				// Three outcomes: the stored pin, "unauthorized" when the reply's pin is JSON
				// null, and null when there is no reply or it cannot be read.
				pin = jo.getString("pin");
				if (pin.equals("null")) //a JSON null is read as the string "null"
					pin = "unauthorized";
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
			pin = null;
		}
		
		return pin;
	}

        public static boolean saveCCKeysPinToRegistry2(Context ctx, String key, String secret, String pin) {
                boolean success = false;
                String res;
        
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
                nvp.add(new BasicNameValuePair("key", key));
                nvp.add(new BasicNameValuePair("secret", secret));
                nvp.add(new BasicNameValuePair("pin", pin));

                try {
                        // Sends the same three fields to the same endpoint as
                        // saveCCKeysPinToRegistry and reads the reply the same way.
                        String url = URL(ctx, HDA_SAVE_EMAIL_PIN);
                        res = util.postData(url, nvp);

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


	
	public static boolean logAppClickToGA(Context ctx, String pkg, String appname, String appver, String clickloc) {
		boolean success = false;
		String res;
		
		// The capacity of 3 is only a starting size; the list grows to hold the four pairs.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("package", pkg));
    	nvp.add(new BasicNameValuePair("appname", appname));
    	nvp.add(new BasicNameValuePair("appver", appver));
    	nvp.add(new BasicNameValuePair("clickloc", clickloc));
    	
    	try {
    		String url = URL(ctx, HDA_LOG_APP_CLICK);
	    	res = util.postData(url, nvp);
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

	public static String addMyApp(Context ctx, String label, String pkgName, String activity, String iconFilePath) {
		String url = URL(ctx, HDA_ADD_APP);
		String result;
        	HttpClient httpclient = new DefaultHttpClient();
        	HttpPost httppost = new HttpPost(url);
    
        	MultipartEntity reqEntity = new MultipartEntity();
    
        	try {
        		// Text parts are UTF-8; the name part uses the Charset overload, the others the
        		// charset-name one. The icon is labelled image/png, and a null iconFilePath makes
        		// new File throw inside the try, giving null.
        		reqEntity.addPart("app_type", new StringBody("app", "UTF-8", null));
        		reqEntity.addPart("name", new StringBody(label, Charset.forName("UTF-8")));
        		reqEntity.addPart("package", new StringBody(pkgName, "UTF-8", null));
        		reqEntity.addPart("activity", new StringBody(activity, "UTF-8", null));
        		reqEntity.addPart("iconfile1", new FileBody(new File(iconFilePath), "image/png"));
            		
        		httppost.setEntity(reqEntity); 
    			
        		HttpResponse response = httpclient.execute(httppost);
            		
        		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            		
        		StringBuilder res = new StringBuilder();
            		
            		String inputLine;
            		
            		// Lines are joined without their line breaks, so a multi-line reply comes back
            		// as one string with no newlines.
            		while ((inputLine = in.readLine()) != null)
					res.append(inputLine);
            		in.close();
        		
            		result = res.toString();
        		
        	} catch (Exception e) {
    			Log.d(TAG, e.toString());
    			e.printStackTrace();
    			result = null;
        	} finally {
        		// Shutting down the connection manager in finally releases the connections on both
        		// the success and failure paths; each call creates its own client.
        		httpclient.getConnectionManager().shutdown();
        	}
    
        	return result;
	}

}
