/*
 * Builds AppInfo records from per-store data returned by AM. Where that data is missing or flagged
 * for refresh, it starts background threads that query the stores again. Store data arrives as
 * semicolon-separated fields, with several records per store separated by newlines, keyed by the
 * codes "om", "gj", "az" and "gm". GetPkgInfo merges one record per store into a single AppInfo,
 * SearchPackage returns every record grouped by store, and GetSimilar falls back to scraping
 * GoogleMarket when AM has nothing. The refresh threads catch and log their own failures, so they
 * never affect the value already returned.
 */
package com.mirino.AppStores;

import android.util.Log;

import com.mirino.api.AM;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStoreHelper {
    AppsDB m_db;
        
    /**
     * The same database is also passed to GoogleMarket's static setter.
     */
    public void setAppsDB(AppsDB db) {
        m_db = db;
        GoogleMarket.setAppsDB(db);
    }
    
    public AppInfo GetPkgInfo(String pkgName) {
    	AppInfo ai = null;
        try {
            Map<String, String> map = AM.getAppInfo(pkgName);
            if(map != null) {
                ai = new AppInfo();
                ai.om = map.get("om");
                ai.az = map.get("az");
                ai.gm = map.get("gm");
                ai.gj = map.get("gj");
                String refresh = map.get("refresh");
                // A gm record gives the package at field 0, the image at 3 and the name at 4; the
                // download URL and version are reset.
                if (ai.gm != null) {
                    String tmp[] = ai.gm.split(";");
                    ai.pkgName = tmp[0];
                    ai.durl = null;
                    ai.ver = 0;
                    ai.imgURL = tmp[3];
                    ai.name = tmp[4];
                }
                if (ai.om != null) {
                    String tmp[] = ai.om.split(";");
                    ai.omURL = tmp[2];
                    if (L.m_ddOM) {
                        ai.durl = ai.omURL;
                    }
                     
                    // om fills package, version, image and name only when gm has not already set a
                    // name, so gm wins when both exist.
                    if (ai.name == null) {
                        ai.pkgName = tmp[0];
                        ai.ver = Integer.parseInt(tmp[1]);
                        ai.imgURL = tmp[3];
                        ai.name = tmp[4];
                    }        
                }
                // gj is only a fallback download source. Its field 3 is used when L.m_ddGJ is set,
                // no URL was chosen yet, and the field ends in "apk" in any letter case, e.g.
                // ".../app.APK".
                if (L.m_ddGJ && ai.durl == null && ai.gj != null) {
                    String tmp[] = ai.gj.split(";");
                    String durl = tmp[3];
                    if (durl.toLowerCase().endsWith("apk")) {
                        ai.durl = durl;
                    }
                }
                // A map without a refresh entry throws here, and the catch then turns the whole
                // result into null.
                if (refresh.matches("true")) {
                    refreshPkgInfo(pkgName); 
                }
            } else {
                // With nothing cached, the caller gets null now while a background refresh queries
                // the stores.
                refreshPkgInfo(pkgName);
            }
        } catch (Exception e) {
            // Records with too few fields or a non-numeric version also end here with a null
            // result.
            Log.d(L.TAG, "GetPkgInfo Failed: " + e.toString());
            ai = null;
        }
        return ai;
    }
    
    /**
     * Returns null when the package name is null or AM has no answer. Otherwise it returns a map
     * with an entry for each of the four store codes, null for stores with no data. An exception
     * part way leaves the map holding only the stores parsed so far.
     */
    public Map<String, List<AppInfo>> SearchPackage (AppInfo ai) {
    	Map<String, List<AppInfo>> result = new HashMap<String, List<AppInfo>>();
	try {
                if (ai.pkgName == null) {
                    return null;
		}
                Map<String, String> am = AM.searchPkg(ai.pkgName);
                if (am == null) {
                    return null;
		}
                int ofs = 0;
                for (String k: new String[] {"om", "gj", "az", "gm"}) {
                        // om and gm records start with the package name, while gj and az records
                        // carry a leading ID that shifts their fields right by one. For example,
                        // "id;p;3;u;i;n" with ofs 1 gives package "p", version 3, URL "u", image
                        // "i" and name "n".
                        ofs = (k.matches("om") || k.matches("gm")) ? 0: 1;
                        List<AppInfo> ail = null;

                        if (am.get(k) == null) {
                            result.put(k, ail);
                            continue;
                        }
                        ail = new ArrayList<AppInfo>();
                        String [] lines = am.get(k).split("\\n");
                        for (String l : lines) {
                            AppInfo ai1 = new AppInfo();
                            String tmp[] = l.split(";");
                            // Lines with fewer than ofs + 5 fields, including blank lines, are
                            // skipped.
                            if (tmp.length > ofs + 4) {
                                // Field 0 goes into both az and gj for every store, even where it
                                // is the package name.
                                ai1.az = ai1.gj = tmp[0];
                                ai1.pkgName = tmp[ofs + 0];
                                ai1.ver = Integer.parseInt(tmp[ofs + 1]);
                                ai1.durl = tmp[ofs + 2];
                                ai1.imgURL = tmp[ofs + 3];
                                ai1.name = tmp[ofs + 4];
                                ail.add(ai1);
                            }
                        }
                        result.put(k, ail);                        
                }
                // The search term is the caller's name; a null name makes refreshPkgSearch look
                // the name up first.
                if (am.get("refresh").matches("true")) {
                    refreshPkgSearch(ai.name, ai.pkgName);
                }
            } catch (Exception e) {
                Log.d(L.TAG, "SearchPkg Failed: ", e);
            }
	    return result;
	}
    
    
    /**
     * AM info lines hold package, version, URL, image and name. With no info, GoogleMarket is
     * scraped on the calling thread and the scraped list is refreshed in the background. With info
     * flagged for refresh, the scrape runs in the background and this call returns the cached
     * list.
     */
    public List<AppInfo> GetSimilar(String pkgName) {
        Map<String, String> am;
        List<AppInfo> ail = null;
        // This call is outside the try, so anything it throws reaches the caller.
        am = AM.getSimilar(pkgName, null, null, null);       
        try {
            if (am != null && am.get("info") != null) {
                ail = new ArrayList<AppInfo>();
                String [] lines = am.get("info").split("\\n");
                for (String l : lines) {
                    AppInfo ai = new AppInfo();
                    String tmp[] = l.split(";");
                    if (tmp.length > 4) {
                        ai.pkgName = tmp[0];
                        ai.ver = Integer.parseInt(tmp[1]);
                        ai.durl = tmp[2];
                        ai.imgURL = tmp[3];
                        ai.name = tmp[4];
                        ail.add(ai);
                    }
                }
            }
            if (ail == null) {
                AppInfo ai = new AppInfo();
                ai.pkgName = pkgName;
                ail = GoogleMarket.scrapePkgInfo(ai);
                // If the scrape returns null or an empty list, the refresh thread fails on get(0)
                // and only logs it.
                refreshSimilar(ail);
            } else {
                if (am.get("refresh").matches("true")) {
                    refreshSimilar(pkgName); 
                }                
            }
        } catch (Exception e) {
            Log.d(L.TAG, "GetSimilar Failed: " + e.toString());
        }

        return ail;
    }

    /**
     * Uses the first element's package and sg1 to sg3 as the similarity query, then passes the
     * whole list to GoogleMarket.updateAppsMatch with false.
     */
    public void refreshSimilar(final List<AppInfo> ail) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    AppInfo ai = ail.get(0);
                    AM.getSimilar(ai.pkgName, ai.sg1, ai.sg2, ai.sg3);
                    GoogleMarket.updateAppsMatch(ail, false);
                } catch (Exception e) {
                    Log.d(L.TAG, "refreshSimilar failed:e=" + e.toString());
                }                
            }
        })).start();
    }
    
    /**
     * Runs the scrape itself on the new thread and passes the sg1 to sg3 of the AppInfo handed to
     * scrapePkgInfo, then calls updateAppsMatch with true.
     */
    public void refreshSimilar(final String pkgName) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    AppInfo ai = new AppInfo();
                    ai.pkgName = pkgName;
                    List<AppInfo> ail = GoogleMarket.scrapePkgInfo(ai);
                    AM.getSimilar(pkgName, ai.sg1, ai.sg2, ai.sg3);
                    GoogleMarket.updateAppsMatch(ail, true);
                } catch (Exception e) {
                    Log.d(L.TAG, "refreshSimilar failed:e=" + e.toString());
                }                
            }
        })).start();
    }
    
    public void refreshPkgInfo(final String pkgName ) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // OneMobile is queried before GoogleMarket and the results are discarded here;
                    // a throw from OneMobile skips GoogleMarket.
                    OneMobile.SearchPkgName(pkgName);
                    GoogleMarket.SearchPkgName(pkgName);
                } catch (Exception e) {
                    Log.d(L.TAG, "refreshPkgInfo failed:e=" + e.toString());
                }                
            }
        })).start();
    }
    
    public void refreshPkgSearch(final String term, final String pkgName ) {
        // Does nothing when pkgName is null. The stores are searched one after another on one
        // thread, each through the two-argument NS_Search that posts its hits against pkgName. A
        // throw from one store skips the stores after it.
        if (pkgName != null) {
            (new Thread(new Runnable() {
                public void run() {
                    String xterm = term;
                    try {
                        AppInfo ai = new AppInfo();
                        // Without a term, the app's name from GoogleMarket is used, and the
                        // refresh stops if no name is found.
                        if (term == null) {
                            ai = GoogleMarket.SearchPkgName(pkgName);
                            if (ai == null || ai.name == null) {
                                return;
                            }
                            xterm = ai.name;
                        }
                        (new OneMobile()).NS_Search(xterm, pkgName);
                        (new GoogleMarket()).NS_Search(xterm, pkgName);
                        (new GetJar()).NS_Search(xterm, pkgName);
                        (new Amazon()).NS_Search(xterm, pkgName);
                    } catch (Exception e) {
                        Log.d(L.TAG, "refreshPkgSearch failed:e=" + e.toString());
                    }                
                }
            })).start();
        }
    }

}
