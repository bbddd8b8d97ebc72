/*
 * Looks up apps by fetching store web pages with Jsoup, caches what it finds in a static AppsDB,
 * and reports matches to the AM and OP services on background threads. SearchPkgName checks m_db
 * first and scrapes the details page through scrapePkgInfo only when there is no cached entry or
 * that entry has no similar list. Search parses the search results page instead. Both paths end in
 * updateAppsMatch, which sends a semicolon-separated text post and, for single-package lookups,
 * one JSON post per app. Until setAppsDB is called, every lookup scrapes and nothing is stored.
 */
package com.mirino.AppStores;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.mirino.api.AM;
import com.mirino.api.OP;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONValue;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleMarket extends AppStore {
    /**
     * Search puts this in front of the relative hrefs found in results to make absolute links.
     */
    static String GMS_BASE = "https://play.google.com";
    /**
     * Adding a package name gives the details page that scrapePkgInfo fetches; the same string is
     * stored as marketURL.
     */
    static String GMS_URL = "https://play.google.com/store/apps/details?id=";
    static String GMS_SUGGEST = "http://market.android.com/suggest/SuggRequest?json=1&query=angry%20birds&hl=en&gl=US";
    /**
     * Search adds the URL-encoded term and "&c=apps" so that only app results come back.
     */
    static String GMS_SEARCH = "https://play.google.com/store/search?q=";
	
    static String TAG = L.TAG + "GoogleMarket";
    /**
     * Static, so every instance and every background thread shares one cache; null turns caching
     * off.
     */
    static AppsDB m_db;
    static boolean m_refresh;

    public GoogleMarket() {
    }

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
                    AM.updateSearchResult(pkgName, "gm", postData);
                }
            }).start();
        }
        return ail;
    }

    /**
     * Sets the cache for the whole class, because m_db is static.
     */
    public static void  setAppsDB(AppsDB db) {
        m_db = db;
    }
    /**
     * ail must not be null; an empty list posts nothing. The first line of postData is a column
     * header and each app adds one line in that column order, with pkgver always 0. With postToOP
     * set, each app is also posted as its own JSON object, so one call sends one post per app.
     */
    public static void updateAppsMatch(final List<AppInfo> ail, final boolean postToOP) {
        if(ail.isEmpty() == false) {
            // The thread reads ail after this method has returned, so later changes by the caller
            // can show up in the posts.
            new Thread(new Runnable() {
                public void run() {
                    String postData = "#pkgname;pkgver;pathtoapk;imageurl;name";
                    for(AppInfo ai: ail) {
                        // One row per app, for example "a.b;0;x;y;N"; a null field is written as
                        // the text "null" through string concatenation.
                        postData += "\n"+ai.pkgName+";0;"+ai.omURL+";"+ai.imgURL+";"+ai.name;
                    }
                    AM.gmPostAppInfo(postData);
                    if(postToOP == true) {
						for(AppInfo ai: ail) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("store", "gm");
                            map.put("pkg_name", ai.pkgName);
                            map.put("app_name", ai.name);
                            map.put("dev_name", ai.dev_name);
                            map.put("icon_url", ai.imgURL);
                            map.put("banner_url", ai.banner_url);
                            map.put("banner_width", ai.banner_width);
                            map.put("ratingCount", ai.ratingCount);
                            map.put("datePublished", ai.datePublished);
                            map.put("numDownloads", ai.numDownloads);
                            map.put("fileSize", ai.fileSize);
                            map.put("price", ai.price);
                            map.put("category", ai.category);
                            map.put("desc_short", ai.desc_short);
                            map.put("desc_long", ai.desc_long);
                            map.put("ss_urls", ai.ss_urls);
                            map.put("video_url", ai.video_url);
                            map.put("other_apps", ai.other_apps);
                            map.put("related_apps", ai.related_apps);
                            map.put("also_installed", ai.also_intalled);
                            String jsonText = JSONValue.toJSONString(map);
                            OP.PostAppInfo("gm", jsonText);
						}
					}
                }
            }).start();
        }
    }

    /**
     * Returns the app's AppInfo or null. A cache miss, or a cached entry whose similar field is
     * null, leads to a scrape; a successful scrape is cached and posted with postToOP set. A cache
     * hit returns the cached entry after looking up its similar packages.
     */
    public static AppInfo SearchPkgName(String pkgName) {
        AppInfo         ai = null;
        List<AppInfo>   ail = null;

        Log.d(TAG, "getPkgInfo:"+pkgName);

        Cursor cursor = null;
        if(m_db!=null) {
            cursor = m_db.getCursor(pkgName);
            // Only the first row is needed, so the cursor is closed right after one getNext.
            ai = m_db.getNext(cursor);
            if(cursor!=null) cursor.close();
        }
        // Scrape unless the db entry already carries its similar apps
        if (ai == null || ai.similar == null) {
            ai = new AppInfo();
            ai.pkgName = pkgName;
            ail = scrapePkgInfo(ai);
            // scrapePkgInfo returns null on any exception, so a failed fetch returns null and
            // nothing is cached or posted.
            if (ail == null) {
                ai = null;
            } else {
                // Element 0 is the same AppInfo that scrapePkgInfo filled in place.
                ai = ail.get(0);
                if(ai!=null) {
                    if(m_db!=null)
                        m_db.add(ai);
                    updateAppsMatch(ail, true);
                }
            }
        } else {
            Log.d(TAG, "found in db:"+pkgName);
            ail = new ArrayList<AppInfo>();
            ail.add(ai);
            // Package names are separated by ':', so "a:b" looks up a and then b; names not found
            // in the db are skipped.
            String[] sim = ai.similar.split(":");
            for(String p: sim) {
                AppInfo ai2 = null;
                // m_db is known to be non-null here, because ai can only come from the db when
                // m_db was set.
                cursor = m_db.getCursor(p);
                ai2 = m_db.getNext(cursor);
                if(cursor!=null) cursor.close();
                if(ai2!=null) {
                    ail.add(ai2);
                    Log.d(TAG, pkgName+"-->"+ai2.pkgName);
                }
            }
        }
        return ai;
    }

    /**
     * The regex has to match the whole url; the capture stops at the next '&'. For example,
     * "…/store/apps/details?id=com.x&hl=en" gives "com.x". A url that does not match is returned
     * unchanged.
     */
    public static String getPkgName(String url) {
        // Return the pkgname from this url
        String pattern = ".*/store/apps/details\\?id=([^&]*).*";
        return url.replaceAll(pattern, "$1");
    }

    /**
     * Fills the given ai in place from its details page and returns a one-element list holding it.
     * Banner, rating, file size, video and recommendations are optional and get defaults or stay
     * unset. Other fields use get(0), which throws when the element is absent. The catch then
     * returns null, and ai may be left partly filled.
     */
    public static List<AppInfo> scrapePkgInfo(AppInfo ai) {
        ArrayList<AppInfo> ail = new ArrayList<AppInfo>();
        String pkgName = ai.pkgName;

        try {
            // In Jsoup a timeout of 0 means no time limit, so a stalled server blocks this call.
            Document doc = Jsoup.connect(GMS_URL + pkgName).userAgent(L.ANDROID_UA).timeout(0).get();

            ai.name = doc.select(".document-title > div").text();
            Log.d(TAG, "Name = "+ai.name);
            ai.dev_name = doc.select(".document-subtitle.primary").get(0).text();
            ai.imgURL = doc.select(".cover-container > img").attr("src");
            ai.pkgName = pkgName;

            Elements links = doc.select("div.doc-banner-image-container > img");
            ai.marketURL = GMS_URL + pkgName;
            if (links.size() == 0) {
                // "None" marks a missing banner, and banner_width stays unset in that case.
                ai.banner_url = "None";
            } else {
                ai.banner_url = links.get(0).attr("src");
                ai.banner_width = links.get(0).attr("width");
            }

			Elements ratingElem = doc.select(".score");
            // Defaults to "0" when the page has no score element.
            ai.ratingCount = ratingElem.isEmpty() ? "0"
                    : ratingElem.get(0).text();
            ai.datePublished = doc.select("[itemprop=datePublished]").get(0).text();
            ai.numDownloads = doc.select("[itemprop=numDownloads]").get(0).text();
			Elements fileSize = doc.select("[itemprop=fileSize]");
            ai.fileSize  = fileSize.isEmpty() ? "0" : fileSize.get(0).text();
            ai.price = doc.select("[itemprop=price]").get(0).attr("content");

            ai.category = doc.select("a.document-subtitle.category").get(0).text();
            ai.desc_short = doc.select("div.show-more-content.text-body").get(0).text();
            // desc_short is the text of the first match, while desc_long is the inner HTML of all
            // matches.
            ai.desc_long = doc.select("div.show-more-content.text-body").html();
            links = doc.select("img.screenshot");
            String urls = "";
			for(Element l: links) {
                // Each URL gets a leading ';', so two screenshots give ";u1;u2" and none give "".
                urls += ";" + l.attr("src");
			}
            ai.ss_urls = urls;

            Elements links1 = doc.select("span.play-click-target");
			// Elements.attr returns the value from the first element that has it, or "" if no
			// element has it.
			if(links1.size() > 0) ai.video_url = links1.select("[name=movie]").attr("value");

            // The first recommendation block fills other_apps and sg1, and the second fills
            // related_apps and sg2.
            Elements appsDiv = doc.select("div.details-section.recommendation > div > div");
			if(appsDiv.size() > 0) {
                links1 = appsDiv.get(0).select("div[data-docid]");
                urls = "";
				for(Element l: links1) {
                    urls += ";" + l.attr("data-docid");
                }
                ai.other_apps = urls;
                // matches("") is true only for an empty string, so sg1 is null when the block has
                // no docids.
                ai.sg1 = urls.matches("") ? null : urls;
            }

            if(appsDiv.size() > 1) {
                links1 = appsDiv.get(1).select("div[data-docid]");
                urls = "";
                for(Element l: links1) {
                    urls += ";" + l.attr("data-docid");
                }
                ai.related_apps = urls;
                ai.sg2 = urls.matches("") ? null : urls;
            }

            ail.add(ai);
        } catch (Exception e) {
            Log.e(TAG, "scraping failed for " + GMS_URL + pkgName, e);
            ail = null;
        }
        return ail;
    }

    /**
     * Uses selectors for an older page layout. Each related-app snippet becomes an AppInfo, which
     * is cached and added after ai, and its package name goes into sg1, sg2 or sg3 depending on
     * its section. Any failure returns null.
     */
    public static ArrayList<AppInfo> scrapePkgInfo_old(AppInfo ai) {
        ArrayList<AppInfo>  ail = new ArrayList<AppInfo>();
        String              pkgName = ai.pkgName;

        try {
            Document doc = 
                Jsoup.connect(GMS_URL+pkgName).userAgent(L.ANDROID_UA).get();

            ai.name = doc.select("h1.doc-banner-title").text();
            ai.imgURL = doc.select("div.doc-banner-icon > img").attr("src");
            ai.pkgName = pkgName;
            ai.marketURL = GMS_URL + pkgName;
            ail.add(ai);

				Log.d(TAG, "Scraped: " + pkgName);
				Elements links = doc
						.select("div.app-left-column-related-snippet-container.rendered-app-snippet");
				String similar1 = "";
				String similar2 = "";
				String similar3 = "";
				for (Element l : links) {
					String a_downloads;
					String a_rating;
					// The section type comes from the data-analyticsid of the snippet's
					// great-grandparent element.
					String cat = l.parent().parent().parent()
							.attr("data-analyticsid");
					String a_url = "https://market.android.com";
					String a_imgurl;
					String a_name;
					String a_pkg;

					a_imgurl = l.select("img.app-snippet-thumbnail").attr("src");
					a_url += l.select("a.app-snippet-thumbnail").attr("href");
					a_name = l.select("a.common-snippet-title").attr("title");
					a_pkg = l.attr("data-docid");
					a_downloads = doc.select("dl.doc-metadata-list")
							.select("dt:contains(Installs:) + dd").first()
							.text();
					a_rating = doc.select("dl.doc-metadata-list")
							.select("dt:contains(Rating:) + dd").select("div")
							.attr("title");
					AppInfo ai2 = new AppInfo(a_name, a_url, a_imgurl, a_pkg,
							a_downloads, a_rating);
					if (m_db != null)
						m_db.add(ai2);
					ail.add(ai2);
					ai.addSimilar(ai2.pkgName);
					// For example, a snippet under "more-from-developer" adds ":pkg" to similar1.
					// A snippet matching none of the three sections stays in ail and similar but
					// joins no group.
					if (cat.contains("more-from-developer"))
						similar1 += ":" + ai2.pkgName;
					else if (cat.contains("related"))
						similar2 += ":" + ai2.pkgName;
					else if (cat.contains("users-also-installed"))
						similar3 += ":" + ai2.pkgName;
				}
				// A group with no members becomes null instead of "".
				ai.sg1 = similar1.matches("") ? null : similar1;
				ai.sg2 = similar2.matches("") ? null : similar2;
				ai.sg3 = similar3.matches("") ? null : similar3;
			} catch (Exception e) {
            Log.e(TAG, "scraping failed for "+GMS_URL+pkgName);
            ail = null;
        }
        return ail;
    }

    /**
     * Each div with data-docid on the results page becomes an AppInfo with absolute URL, name,
     * icon and package; each one is cached and collected, then posted without OP posts. A page
     * with no hits gives an empty list, and updateAppsMatch posts nothing for it. Any exception
     * gives null.
     */
    public static List<AppInfo> Search(String s) {

        // For example, "angry birds" is encoded as "angry+birds".
        String url      =   GMS_SEARCH + URLEncoder.encode(s) + "&c=apps";
        Log.d(TAG, url);
        ArrayList<AppInfo> ail = new ArrayList<AppInfo>();

        try {
            long t0 = System.nanoTime();
            Connection conn = Jsoup.connect(url).userAgent(L.ANDROID_UA);
            long t1 = System.nanoTime();
            Document doc = conn.get();
            long t2 = System.nanoTime();

            // Times are in nanoseconds: t1-t0 covers building the connection and t2-t1 covers
            // fetching and parsing.
            Log.d(TAG, "XXX" + url + ": t1=" + (t1 - t0) + "   t2=" + (t2 - t1));

            Elements links = doc.select("div[data-docid]");

            for (Element l : links) {
                String a_url    =   GMS_BASE;
                String a_name, a_imgurl, a_pkg;

                a_url += l.select("a.title").attr("href");
                a_name = l.select("a.title").attr("title");
                a_imgurl = l.select("img.cover-image").attr("src");
                a_pkg = l.attr("data-docid");
                AppInfo ai = new AppInfo(a_name, a_url, a_imgurl,a_pkg);
                if (m_db != null) {
                    m_db.add(ai);
                }
                ail.add(ai);
            }
            // false sends only the AM text post, without the per-app OP posts.
            updateAppsMatch(ail, false);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            ail = null;
        }

        return ail;
    }

    /**
     * Reads rows from getCursor(null) until getNext returns null and returns them in that order;
     * the url arguments are ignored. m_db must be set first. This is an inner class, so a
     * GoogleMarket instance is needed to create it.
     */
    public class loadDBInfo extends AsyncTask<String, Void, ArrayList<AppInfo>> {
        protected ArrayList<AppInfo> doInBackground(String... urls) {
            ArrayList<AppInfo> res = new ArrayList<AppInfo>();
            Cursor cursor = m_db.getCursor(null);
            AppInfo ai = m_db.getNext(cursor);

            while (ai != null) {
                res.add(ai);
                ai = m_db.getNext(cursor);
            }
            cursor.close();
            return(res);
        }
        protected void onPostExecute(ArrayList<AppInfo> res) {
        }
    }
}
