package com.mirino.AppStores;

import com.mirino.db.AppInfo;

import java.util.List;

/**
 * The lookups that every store offers. Each returns null when the store fails.
 */
public abstract class AppStore {
    /**
     * The one app the store lists under pkgName.
     */
    public abstract AppInfo NS_SearchPkgName(String pkgName);

    /**
     * Only searches; the overload that also takes pkgName reports its list to AM as well.
     */
    public abstract List<AppInfo> NS_Search(String term);

    /**
     * Searches for term and reports the result list for pkgName to AM.
     */
    public abstract List<AppInfo> NS_Search(String term, String pkgName);
}
