/*
 * Queries a remote market JSON API with form-encoded POSTs, where the method field names the call
 * and the params field holds JSON. It can look up one package or search by term, and it maps the
 * returned fields onto AppInfo. Matches are sent to AM.omPostAppInfo as semicolon-separated rows
 * through updateCloud, which runs on a background thread. AppStore callers reach both calls
 * through the NS_ methods.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.api.util;
import com.mirino.db.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OneMobile extends AppStore {
    static String   TAG = L.TAG+"OneMobile";

    public OneMobile() {}

    @Override
    public AppInfo NS_SearchPkgName(String pkgName) {
        return SearchPkgName(pkgName);
    }

    @Override
    public List<AppInfo>    NS_Search(String term) {
        return Search(term);
    }
    @Override
    public List<AppInfo>    NS_Search(String term, final String pkgName) {
        final List<AppInfo> ail = Search(term);
        if(pkgName!=null && ail != null && ail.isEmpty() == false) {
            new Thread(new Runnable() {
                public void run() {
                    String postData = "";
                    for(AppInfo ai: ail)
                        postData += ";"+ai.pkgName;
                    AM.updateSearchResult(pkgName, "om", postData);
                }
            }).start();
        }
        return ail;
    }

    /**
     * Fire-and-forget: the post runs on a new thread and its outcome never reaches the caller.
     */
    public static void updateCloud(final String forPost) {
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, forPost);
                AM.omPostAppInfo(forPost);
            }
        }).start();
    }
    /**
     * Returns null when the success field does not contain "1" or when any step throws, for
     * example on a network error, a non-JSON reply or a missing key. On success it sends a one-row
     * post and returns the app.
     */
    public static AppInfo SearchPkgName(String pkgName) {
        AppInfo         ai  = null;

        try {
            String url =  "http://api2.1mobile.com/market";
            Map<String,String> headers = new HashMap<String,String>();
            headers.put("sn", "eyJPUyI6MTAsImNoYW4iOiIzMSIsInRpbWUiOjEzNTg2Nzk2NTM0NDIsInV1%0D%0AaWQiOiJmZmZmZmZmZi1lZGJmLTlhM2UtZmY2Mi0wYzU5NzFjYzNmMjciLCJs%0D%0AYW5nIjoiVVMiLCJ2ZXJzaW9uIjozOX0%3D");
            headers.put("deviceId", L.ANDROID_ID);
            headers.put("Connection", "close");
            headers.put("Accept-Encoding", "gzip");

            String params = "{\"interName\":\"XXX_PKG\"}".replace("XXX_PKG", pkgName);

            List <NameValuePair> nvp = new ArrayList<NameValuePair>(2);
            nvp.add(new BasicNameValuePair("method", "get_app_details_by_pkg"));
            nvp.add(new BasicNameValuePair("params", params));

            String  res = util.postNameValuesWithHeaders(url, nvp, headers);
            JSONObject jo = new JSONObject(res);

            // contains("1") accepts values such as "1" and also "10".
            if(jo!=null && jo.getString("success").contains("1")==true) {
                ai = new AppInfo();
                ai.pkgName = pkgName;
                String forPost = "#pkgname;pkgver;pathtoapk;imageurl;name";
                forPost += "\n";

                ai.name = jo.getString("appsName");
                ai.imgURL = jo.getString("appsIconURL");
                // pkgName is replaced by the package name the service returns.
                ai.pkgName = jo.getString("appsInterName");
                ai.omURL = jo.getString("appsDownloadURL");
                ai.ver = 0;
                forPost += ai.pkgName+";"+ai.ver+";"+ai.omURL+";"+ai.imgURL+";"+ai.name;

                if(ai.omURL == null)
                    ai = null;
                else {
                    updateCloud(forPost);
                }
            } else
                ai = null;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            ai = null;
        }
        return(ai);
    }

    /**
     * Asks for page 1 of results with sort, category and appSize all "0". Results whose omURL is
     * non-null are kept and written as rows. An empty or failed result gives null; otherwise all
     * rows are posted at once.
     */
    public static List<AppInfo> Search(String s) {

        String url =  "http://api2.1mobile.com/market";
        ArrayList<AppInfo> list;
        try {
            list = new ArrayList<AppInfo>();
            Map<String,String> headers = new HashMap<String,String>();
            headers.put("sn", "eyJPUyI6MTAsImNoYW4iOiIzMSIsInRpbWUiOjEzNTg2Nzk2NTM0NDIsInV1%0D%0AaWQiOiJmZmZmZmZmZi1lZGJmLTlhM2UtZmY2Mi0wYzU5NzFjYzNmMjciLCJs%0D%0AYW5nIjoiVVMiLCJ2ZXJzaW9uIjozOX0%3D");
            headers.put("deviceId", L.ANDROID_ID);
            headers.put("Connection", "close");
            headers.put("Accept-Encoding", "gzip");
            String params = "{\"appSize\":\"0\",\"debug\":\"0\",\"sort\":\"0\",\"page\":\"1\",\"categoryId\":\"0\",\"keyword\":\"XXX_TERM\"}";
            
            // Escape the term so it stays a single JSON string value
            String term = JSONObject.quote(s);
            List <NameValuePair> nvp = new ArrayList<NameValuePair>(2);
            nvp.add(new BasicNameValuePair("method", "get_search_result"));
            // quote wraps the term in quotes and escapes it, and substring removes those outer
            // quotes. For example, a"b becomes a\"b inside the template's own quotes.
            nvp.add(new BasicNameValuePair("params", params.replace("XXX_TERM", term.substring(1, term.length() - 1))));

            String  res = util.postNameValuesWithHeaders(url, nvp, headers);
            JSONObject jo = new JSONObject(res);

            if(jo!=null && jo.getString("success").contains("1")==true) {
                JSONArray ja = jo.getJSONArray("searchResult");
                String forPost = "#pkgname;pkgver;pathtoapk;imageurl;name";

                for(int i=0; i<ja.length(); i++) {
                    JSONObject jo2 = ja.getJSONObject(i);
                    AppInfo ai = new AppInfo();
                    ai.name = jo2.getString("appsName");
                    ai.imgURL = jo2.getString("appsIconURL");
                    ai.pkgName = jo2.getString("appsInterName");
                    ai.omURL = jo2.getString("appsDownloadURL");
                    ai.ver = 0;
                    if(ai.omURL != null) {
                        list.add(ai);
                        forPost += "\n"+ai.pkgName+";"+ai.ver+";"+ai.omURL+";"+ai.imgURL+";"+ai.name;
                    }
                }
                // Returning null before updateCloud means a post holding only the header line is
                // never sent.
                if(list.isEmpty()==true)
                    list = null;
                else {
                    updateCloud(forPost);
                }
            } else
                list = null;
        } catch (Exception e) {
            // Every exception gives null, and nothing is logged.
            list = null;
        }
        return(list);
    }
}
