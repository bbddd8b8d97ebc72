/*
 * Searches GetJar's website by scraping its HTML. The first Search loads the home page to find the
 * search form's action and keeps it in GJ_SEARCH_URL for later calls. Each search then posts the
 * query and reads up to ten result tiles. In the background, each hit's page is fetched, and hits
 * whose download form points at an apk are posted through AM.gjPostAppInfo. The two-argument
 * NS_Search also posts the hits' gj IDs against a package. SearchPkgName always returns null, so
 * lookups by package name find nothing here.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.api.util;
import com.mirino.db.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetJar extends AppStore {
	
    /**
     * Stays null until a search URL is found, so a failed discovery is retried on the next Search.
     */
    static String GJ_SEARCH_URL = null;
    static String GJ_BASE = "http://www.getjar.com";
    static String TAG = L.TAG + "GetJar";
        
    
	@Override
	public AppInfo NS_SearchPkgName(String pkgName) {
		return SearchPkgName(pkgName);
	}

	@Override
	public List<AppInfo> NS_Search(String term) {
		return Search(term);
	}
	
	@Override
	public List<AppInfo> NS_Search(String term, String pkgName) {
	    List<AppInfo> ail = Search(term);
	    // Nothing is posted without a package name, after a failed search (null), or when there
	    // are no hits.
	    if (pkgName != null && ail != null && !ail.isEmpty()) {
	        new Thread(new Runnable() {
	            public void run() {
	                // Each ID gets a leading separator, so IDs "1" and "2" give ";1;2".
	                String postData = "";
	                for (AppInfo ai: ail) {
	                    postData += ";" + ai.gj;
	                }
	                AM.updateSearchResult(pkgName, "gj", postData);
	                
	            }
	        }).start();
	    }
	    return ail;
	}

	
	 
	public static AppInfo SearchPkgName(String pkgName) {
        return null;

    }

	/**
	 * The ID is resolved by AM from the package name and the record's gj value; ai must not be
	 * null.
	 */
	public static String linkID (String pkgName, AppInfo ai) {
	    return AM.gjLinkID(pkgName, ai.gj);
	}
	
	/**
	 * Fetches each hit's page in turn on one thread and keeps only hits whose download form action
	 * ends in "apk", with version "0". Records follow the header one per line. Any fetch or parse
	 * error drops the whole batch, since nothing is posted then.
	 */
	private static void updateAppsMatch(final List<AppInfo> ail) {
        if (!ail.isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String postData = "#id;pkgName;pkgver;pathtoapk;imageurl;name";
                        for (AppInfo ai: ail) {
                            String res = util.getResponseWithUA(ai.omURL,
                                    "Mozilla/5.0 (X11; U; Linux i686; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.127 Safari/534.16");
                            String d1 = Jsoup.parse(res).select("div.prod_gg_bdy > form").attr("action");
                            if (d1.endsWith("apk"))
                            {
                                postData += "\n" + ai.gj
                                    + ";" + ai.pkgName
                                    + ";" + "0"
                                    + ";" + d1
                                    + ";" + ai.imgURL
                                    + ";" + ai.name
                                    ;
                            }
                        }
                        AM.gjPostAppInfo(postData);
                    } catch (Exception e) {
                        Log.d(TAG, "updateAppsMatch failed: " + e.toString());
                    }
                }
            }).start();
        }
        
    }
    	

	public static List<AppInfo> Search(String term) {
        List<AppInfo> ail = new ArrayList<AppInfo>();
        String UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11";
        if (GJ_SEARCH_URL == null) {
            // Get the search query form to post
            try {
                String res = util.getResponseWithUA(GJ_BASE, UA);
                Document doc = Jsoup.parse(res);
                // The form action is relative, so it is prefixed with GJ_BASE. A page with no form
                // yields just GJ_BASE, because Jsoup returns an empty attribute.
                GJ_SEARCH_URL = GJ_BASE + doc.select("form").attr("action");
                Log.d(TAG, "GetJar Search URL: " + GJ_SEARCH_URL);
            } catch (Exception e) {
                Log.d(TAG, "Failed to get Getjar Search URL e=" + e.toString());
                // A discovery failure is reported like a search failure, with null.
                return null;
            }
        }
        String res;
        try {
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("query", term));
            res = util.postDataWithUA(GJ_SEARCH_URL, nvp, UA);
            Document doc = Jsoup.parse(res);
            Elements links = doc.select("div.free_app_logo");
            int count = 0;
            for (Element l : links) {
            	count++;
            	// The first tile is always skipped. Because count is checked after each add, tiles
            	// 2 to 11 are taken, so there are at most ten hits.
            	if (count == 1) {
                    continue; 
                }
                AppInfo ai = new AppInfo();
                ai.imgURL = l.select("img").attr("src");
                ai.name = l.parent().select("a.free_app_name").text();
                String u = l.parent().select("a.free_app_name").attr("href");
                // The detail page link is stored as both omURL and download URL; updateAppsMatch
                // later fetches this page.
                ai.omURL = GJ_BASE + u;
                ai.durl = ai.omURL;
                // An href such as "/x/ID/y" splits into "", "x", "ID", "y", so index 2 is the ID.
                // A shorter href throws and fails the whole search.
                ai.gj = u.split("/")[2];
                ail.add(ai);
                if (count > 10) {
                    break;
                }
            }

            updateAppsMatch(ail);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Failed ..." + e.toString());
            // Any failure returns null rather than a partial list.
            ail = null;
        }
        
        return ail;
    }

}
