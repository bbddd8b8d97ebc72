/*
 * Constants shared across the utils package: preference name, cache directory, log tag prefix,
 * test URL, timeouts and settings.
 */
package com.mirino.utils;

public class L {
  public static String PREFS = "utils";
  public static String CACHE_DIR = "/blue.utils/";
  public static String TAG = "Blue.Utils.";
  public static String TEST_URL = "http://www.google.com/";
  public static int HTTP_CON_TIMEOUT = 2000;
  public static int SOCK_TIMEOUT = 3000;
  public static int marketPrompt = 0;
  static String GAPI_TRANSLATE_KEY = "YOUR_GOOGLE_API_KEY";

}
