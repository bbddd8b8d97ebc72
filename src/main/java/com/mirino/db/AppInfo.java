/*
 * Plain data holder for one app listing, mostly public string fields that callers fill in
 * directly. Three constructors each set a different subset: name and URLs with the package, the
 * same plus downloads and rating, or package, version, download URL, image URL and name.
 * Similar-app entries are kept as one colon-joined string. addSimilar appends to that string and
 * getSimilar splits it back into an array.
 */
package com.mirino.db;

import android.graphics.Bitmap;

public class AppInfo {
  public String name;
  public String pkgName;
  public String marketURL;
  public String imgURL;
  public String durl;
  public String fileSize;
  public String rating;
  public String downloads;
  public String video_url;
  public String store;
  public String banner_url;
  public String banner_width;
  public String dev_name;
  public String desc_long;
  public String desc_short;
  public String icon_url;
  public String ratingCount;
  public String numDownloads;
  public String gm;
  public String om;
  public String omURL;
  public String az;
  public String gj;
  public String gjURL;
  public int ver;
  public String category;
  public Bitmap imageRaw;
  public String datePublished;
  public String ss_urls;
  public String sg1;
  public String sg2;
  public String sg3;
  public String similar;
  public String related_apps;
  public String also_intalled;
  public String other_apps;
  public Object tag = null;
  public String price;

  public AppInfo() {

  }

  public AppInfo(String a_name, String a_url, String a_imgurl, String a_pkg) {
    name = a_name;
    // Calling trim() means a null a_pkg throws NullPointerException here; the six-argument
    // constructor stores a_pkg without trimming.
    pkgName = a_pkg.trim();
    imgURL = a_imgurl;
    marketURL = a_url;
  }

  public AppInfo(String a_name, String a_url, String a_imgurl, String a_pkg, String a_downloads, String a_rating) {
    name = a_name;
    marketURL = a_url;
    imgURL = a_imgurl;
    pkgName = a_pkg;
    downloads = a_downloads;
    rating = a_rating;
  }


  public AppInfo(String a_pkg, int a_ver, String a_durl, String a_imgurl, String a_name) {
    pkgName = a_pkg.trim();
    ver = a_ver;
    durl = a_durl;
    imgURL = a_imgurl;
    name = a_name;
    tag = null;
  }
  
  /**
   * Builds a colon-separated list: the first call stores the text as it is and later calls append
   * ":" plus the text, so "a" then "b" gives "a:b".
   */
  public void addSimilar(String a_txt) {
    if(similar == null) {
      similar = a_txt;
    }else{
      similar += ":" + a_txt;
    }
  }
  
  public String [] getSimilar() {
    // Gives an empty array when nothing was added. An entry that itself contains ":" comes back as
    // several entries.
    return similar == null ? new String[0] : similar.split(":");
  }

}
