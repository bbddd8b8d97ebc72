/*
 * Holds shared static values: the log tag prefix, a cache subdirectory and the paths of the shared
 * and user settings files.
 */
package com.mirino.appsettings;

public class G {
	
	public static String CACHE_DIR = "/appsettings/tmp/";
	public static String TAG = "Blue.";
	public static String SETTINGS_FILE = "/data/data/.settings.db";
	public static String USER_SETTINGS_FILE = "/data/data/.settings_user.db";
}
