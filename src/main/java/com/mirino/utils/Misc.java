/*
 * Two package-manager helpers: isPackageInstalled asks for the package's info and reads
 * NameNotFoundException as not installed, while installAPK opens the apk with the package-archive
 * MIME type.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class Misc {
	static String TAG = L.TAG + "Misc";

	public static boolean isPackageInstalled(Context ctx, String pkg) {
		try {
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Hands the apk at path to the package installer, in a new task.
	 */
	public static void installAPK(String path, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK lets a context that is not an activity, such as the application, start the
		// installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d(TAG, "installAPK " + path);
		ctx.startActivity(intent);
	}
}
