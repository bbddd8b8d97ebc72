/*
 * Connects this app to the com.mirino.s2p companion package: it checks whether that package has a
 * stored token and starts the setup activity. Its static builders also create and read Message
 * objects that describe package actions. Each builder obtains a pooled Message, sets what to one
 * action code and puts the package name under PACKAGE in a Bundle. It adds a FORCE_LAUNCH or
 * FORCED flag where one applies. The static readers take the same keys back out and guard against
 * a null bundle by returning null or false.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class S2PHelper {

	/**
	 * These are the Message.what codes for package actions; the builders below set HIDE_PACKAGE,
	 * SHOW_PACKAGE, DELETE_PACKAGE and ADD_TO_FORCED_LAUNCH.
	 */
	public final static int HIDE_PACKAGE = 1;
	public final static int SHOW_PACKAGE = 2;
	public final static int QUERY_PACKAGE_STATUS = 3;
	public final static int NEW_PACKAGE_INSTALLED = 4;
	public final static int DELETE_PACKAGE = 5;
	public final static int REMOVE_FROM_FORCED_LAUNCH = 6;
	public final static int ADD_TO_FORCED_LAUNCH = 7;

	Context context;
	Handler handler;
	public static final String PACKAGE = "pkg";
	public static final String FORCED = "forced";
	public static final String FORCE_LAUNCH = "force_launch";
	String TAG = L.TAG + S2PHelper.class.getSimpleName();
	
	public static String START_SILENT_INSTALL_SERVICE = "com.mirino.START_SILENT_INSTALL_SERVICE";
	String S2P_GP_ACTION = "com.mirino.START_S2PGP_SETUP";

	public S2PHelper(Context context) {
		this.context = context;
	}

	/**
	 * Reads the companion package's "FL" preferences through its package context. The result is
	 * true only when the token is present and not blank after trimming, so "  " gives false. A
	 * NameNotFoundException is logged and the method returns false.
	 */
	public boolean isS2PMappingDone() {
		boolean ret = false;
		String filesPackage = "com.mirino.s2p";
		if (Misc.isPackageInstalled(context, filesPackage)) {
			try {
				Context c = context.createPackageContext(filesPackage, 0);
				String prefsName = "FL";

				// MODE_MULTI_PROCESS is added from API 11 so that values written by the other
				// process are read again.
				int mode = Context.MODE_WORLD_READABLE;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mode |= Context.MODE_MULTI_PROCESS;
				}

				SharedPreferences db = c.getSharedPreferences(prefsName, mode);
				String token = db.getString("token", null);
				if (token != null && (!token.trim().isEmpty())) {
					ret = true;
				}
			}catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "com.mirino.s2p app not found", e);	
			}
		}
		return ret;
	}
	
  /**
   * Starts the activity for S2P_GP_ACTION, passing pkg under PACKAGE and the title under "title".
   * NEW_TASK allows the start from a non-activity context.
   */
  public void startS2PGPSetup(String pkg, String pkgTitle) {
    Intent intent = new Intent();
    intent.setAction(S2P_GP_ACTION);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(PACKAGE, pkg);
    intent.putExtra("title", pkgTitle);
    context.startActivity(intent);
  }

	/**
	 * The receiving side reads these values back with getPackageFromMessage and needToForceLaunch.
	 */
	public static Message getPackageHideMessage(String packageName,
			boolean forceLaunch) {
		Message msg = Message.obtain();
		msg.what = HIDE_PACKAGE;
		Bundle bundle = new Bundle();
		bundle.putString(PACKAGE, packageName);
		bundle.putBoolean(FORCE_LAUNCH, forceLaunch);
		msg.setData(bundle);
		return msg;
	}

	public static Message getPackageForceLaunchMessage(String packageName) {
		Message msg = Message.obtain();
		msg.what = ADD_TO_FORCED_LAUNCH;
		Bundle bundle = new Bundle();
		bundle.putString(PACKAGE, packageName);
		msg.setData(bundle);
		return msg;
	}

	/**
	 * isFromS2p is stored under FORCED, and getIsForcedFromMessage reads it back.
	 */
	public static Message getPackageDeleteMessage(String packageName, boolean isFromS2p) {
		Message msg = Message.obtain();
		msg.what = DELETE_PACKAGE;
		Bundle bundle = new Bundle();
		bundle.putString(PACKAGE, packageName);
		bundle.putBoolean(FORCED, isFromS2p);
		msg.setData(bundle);
		return msg;
	}
	
	public static Message getPackageShowMessage(String packageName) {
		Message msg = Message.obtain();
		msg.what = SHOW_PACKAGE;
		Bundle bundle = new Bundle();
		bundle.putString(PACKAGE, packageName);
		msg.setData(bundle);
		return msg;
	}

	public static String getPackageFromMessage(Message msg) {
		Bundle bundle = msg.getData();
		return (null == bundle) ? null : bundle.getString(PACKAGE);
	}

	/**
	 * Returns false when the key is absent, so the show, delete and forced-launch messages built
	 * here never ask for a force launch.
	 */
	public static boolean needToForceLaunch(Message msg) {
		boolean ret = false;
		Bundle bundle = msg.getData();
		if (null != bundle && bundle.containsKey(FORCE_LAUNCH)) {
			ret = bundle.getBoolean(FORCE_LAUNCH);
		}
		return ret;
	}
	
	/**
	 * getBoolean gives false for a missing key, and among these builders only
	 * getPackageDeleteMessage sets FORCED.
	 */
	public static boolean getIsForcedFromMessage(Message msg) {
		Bundle bundle = msg.getData();
		return (null == bundle) ? false : bundle.getBoolean(FORCED);
	}
}
