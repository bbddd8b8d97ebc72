/*
 * Wraps one named SharedPreferences file together with a single shared editor, and add and remove
 * commit on every call. setLastUpdate stores the current time as a GMT string under "lastUpdate"
 * plus priv. isUpdateRequired parses that string back to decide whether an update is due.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

public class Prefs {

  SharedPreferences m_prefs;
  SharedPreferences.Editor m_prefsEditor;
  Context m_context;
  String TAG = L.TAG + getClass().getSimpleName();
  private String fileName;

  public Prefs(Context a_context, String a_fname) {
    m_context = a_context;
    m_prefs = m_context.getSharedPreferences(a_fname, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    m_prefsEditor = m_prefs.edit();
    fileName = a_fname;
  }

  public void add(String key, String value) {
    m_prefsEditor.putString(key, value);
    m_prefsEditor.commit();
  }

  public String get(String key) {
    return m_prefs.getString(key, null);
  }
  
  public void remove(String key) {
    m_prefsEditor.remove(key);
    m_prefsEditor.commit();
  }

  public Map<String, ?> getAll() {
    return m_prefs.getAll();
  }

  public void setLastUpdate(String priv) {
    add("lastUpdate" + priv, new Date().toGMTString());
  }

  /**
   * Returns false only when the stored date has the same year and month and a day of month no
   * later than today. For example, stored the 5th with today the 5th gives 0 < 1, so false, while
   * today the 6th gives true. With no stored value it returns true.
   */
  public boolean isUpdateRequired(String priv) {
    boolean ret = true;
    Date d = new Date();
    String prevDateStr = get("lastUpdate" + priv);
    
    if(prevDateStr != null) {
      Date prevDate = new Date(prevDateStr);
      if(prevDate.getYear() == d.getYear() && prevDate.getMonth() == d.getMonth() && ((d.getDate() - prevDate.getDate()) < 1))
        ret = false;
    }
    
    return ret;
  }
  
  
  public String getFileName() {
  	return fileName;
  }
}
