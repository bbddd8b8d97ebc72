/*
 * Holds shared constants for actions, screen orientations and feature flags, and sends two kinds
 * of GET commands to a local HTTP listener whose port comes from the bst.config.bstandroidport
 * property, defaulting to 9999.
 */
package com.mirino.api;

import android.content.Context;
import android.util.Log;

public class HCC {
	/**
	 * Each BST_ value is a distinct power of two, so several can be OR-ed into one int and tested
	 * with &.
	 */
	public static final int BST_USE_CHINESE_CDN = 4096;
	public static final int BST_SENDLETSGOS2PCLICKREPORT = 131072;
	public static final int BST_HIDE_HOMEAPPNEWLOADER = 65536;
	public static final int BST_DISABLE_P2DM = 262144;
	public static final int BST_DISABLE_ARMTIPS = 524288;
	public static final int BST_DISABLE_S2P = 1048576;
	public static final int BST_NEW_TASK_ON_HOME = 2097152;
	public static final int BST_DISABLE_GAE_REPORTING = 8388608;
	public static final int BST_HIDE_S2P_SEARCH_BAIDU_IN_HOMEAPPNEW = 4194304;
	public static String NOTIFICATION_START_APP = "com.mirino.action.START_APP";
	public static int SCREEN_ORIENTATION_BST_PORTRAIT = 11;
	public static int SCREEN_ORIENTATION_BST_LANDSCAPE = 12;
	public static int SCREEN_ORIENTATION_BST_PORTRAIT_FULL = 13;
	public static int SCREEN_ORIENTATION_BST_LANDSCAPE_SMALL = 14;
	public static String NOTIFICATION_CRASH = "com.mirino.action.CRASH_NOTIFICATION";
	public static String ACTION_INSTALL_APP = "com.mirino.action.BST_INSTALL_APP";
	public static String ACTION_FILE_DROP = "com.mirino.action.FILE_DROPPED";
	public static String URL = "http://127.0.0.1";
	public static String TAG = L.TAG + "HCC";
	private static final String DEFAULT_HTTPD_LISTENER_PORT = "9999";

	public static void setAppMode(Context context, String appMode) {
		
		String bstAndroidPort = 
			SystemPropertiesProxy.get(context, "bst.config.bstandroidport", DEFAULT_HTTPD_LISTENER_PORT);
		
        	String SERVER_URL = URL +":"+ bstAndroidPort;
        	String CHANGE_MODE_URL = SERVER_URL +"/";

		String url = CHANGE_MODE_URL + appMode;
		try {
			util.getResponse(url);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	public static void runex(Context ctx, String pkg, String activity) {
		
		String bstAndroidPort = 
			SystemPropertiesProxy.get(ctx, "bst.config.bstandroidport", DEFAULT_HTTPD_LISTENER_PORT);
		
		String SERVER_URL = URL +":"+ bstAndroidPort;
		String RUNEX_URL = SERVER_URL +"/runex";

		// The path joins the names as /runex+pkg/activity, with neither name encoded; as above,
		// the reply is ignored.
		String url = RUNEX_URL + "+" + pkg + "/" +activity;
		try {
			util.getResponse(url);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}
}
