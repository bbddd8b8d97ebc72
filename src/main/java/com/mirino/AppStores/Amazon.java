/*
 * Looks up apps in Amazon's Android store over plain HTTP. SearchPkgName resolves a package name
 * by requesting a package-info URL and reading the product ID from the page it redirects to.
 * Search scrapes a keyword results page with Jsoup and returns up to eleven hits. Each successful
 * search is posted in the background through AM.azPostAppInfo, and the two-argument NS_Search also
 * posts the hits' az values against a package name. Posting runs on new threads, so results return
 * without waiting for it.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.db.AppInfo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Amazon extends AppStore {
    
    
    /**
     * The package name is appended as given, with no URL encoding.
     */
    public static String AZ_PKGINFO = "http://www.amazon.com/gp/mas/dl/android?p=";
    static String TAG = L.TAG + "Amazon";
        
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
        // Nothing is posted when no package is given, when Search failed and returned null, or
        // when it found nothing.
        if (pkgName != null && ail != null && !ail.isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    // Every value gets a leading separator, so hits with az "X" and "Y" give
                    // ";X;Y".
                    String postData = "";
                    for (AppInfo ai: ail) {
                        postData += ";" + ai.az;
                    }
                    AM.updateSearchResult(pkgName, "az", postData);
                    
                }
            }).start();
        }
        return ail;
    }
    
 

    /**
     * Writes one record per hit after a header line, with a blank line between records. The
     * version column is always "0", and az fills both the first and fourth columns.
     */
    private static void updateAppsMatch(final List<AppInfo> ail) {
        if (!ail.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String postData = "#asin;pkgName;ver;pathtoapk;imageurl;name";
                    for (AppInfo ai: ail) {
                        postData += "\n\n"  
                            + ai.az
                            + ";" + ai.pkgName
                            + ";" + "0"
                            + ";" + ai.az
                            + ";" + ai.imgURL 
                            + ";" + ai.name
                            ;
                    }
                    AM.azPostAppInfo(postData);
                }
            }).start();
        }                
    }

    public static AppInfo SearchPkgName(String pkgName) {
        AppInfo ai = new AppInfo();
        ai.pkgName = pkgName;
        try {
            URL url = new URL(AZ_PKGINFO + ai.pkgName);
            URLConnection con = url.openConnection();
            Log.d(TAG, "orignal url: " + con.getURL());
            con.connect();
            Log.d(TAG, "connected url: " + con.getURL());
            // Opening the input stream sends the request and follows redirects, so only after this
            // does getURL() show the final page; the body itself is discarded.
            InputStream is = con.getInputStream();
            Log.d(TAG, "redirected url: " + con.getURL());
            is.close();
            url = con.getURL();
            
            // A package that does not redirect to a product page has no listing here, so null is
            // returned.
            if(!url.getPath().contains("/gp/product")) { 
                return null;
            }

            // A path such as "/gp/product/ABC" splits into "", "gp", "product", "ABC", so index 3
            // holds the product ID.
            String asin = url.getPath().split("/")[3];
            // az becomes "ID;pkgName;;", and the download URL is set to the same string.
            ai.az = asin + ";" +  ai.pkgName + ";" + ";";
            ai.durl = ai.az;

            return ai;
        } catch (Exception e) {
            Log.d(TAG, "e=" + e.toString());
        }
        return null;
    }

    public static List<AppInfo> Search(String term) {
	String AZ_BASE = "http://www.amazon.com";
	String AZ_URL = AZ_BASE + "/s/ref=nb_sb_noss_1?url=search-alias%3Dmobile-apps&field-keywords=";
        List<AppInfo> ail = new ArrayList<AppInfo>();
        
        try {
            String url = AZ_URL + URLEncoder.encode(term);
            Document doc = Jsoup.connect(url).userAgent(L.ANDROID_UA).get();
            // Each div.result is one hit; its name attribute is kept as both az and omURL.
            Elements links = doc.select("div.result");
            AppInfo ai;
            int count = 0;
            for ( Element l : links ) {
                ai = new AppInfo();
                ai.az = l.attr("name");
                ai.name = l.select("a.title").text();
                ai.imgURL = l.select("img").attr("src");
                ai.omURL = l.attr("name");
                ail.add(ai);
                // count is 1 after the first add and the loop stops once it passes 10, so at most
                // 11 hits are kept.
                if (++count > 10) { 
                    break; 
		}
            }
            updateAppsMatch(ail);
        } catch (Exception e) {
            e.printStackTrace();
	    Log.d(TAG, "Failed ..." + e.toString());
            // A failure returns null rather than a partial list, so callers can tell a failed
            // search from an empty one.
            ail = null;
        }        
        return ail;
    }
}
