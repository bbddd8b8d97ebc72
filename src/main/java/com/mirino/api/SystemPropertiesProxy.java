package com.mirino.api;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which the SDK hides, by reflection.
 */
public class SystemPropertiesProxy {
	static String TAG = L.TAG + "SystemPropertiesProxy";

	/**
	 * The property's value, or null when it is unset or empty.
	 */
	public static String get(Context context, String key) {
		return get(context, key, null);
	}

	/**
	 * The property's value, or def when it is unset or empty.
	 */
	public static String get(Context context, String key, String def) {
		try {
			// Loaded through the context's class loader because the SDK hides the class. Any
			// reflection failure lands in the catch and gives def.
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method get = sp.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, def);
			// The property itself may hold "", which counts as unset.
			return value == null || value.isEmpty() ? def : value;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return def;
		}
	}
}
