/*
 * Walks through the library as a calling app would, under Robolectric. It points every URL at the
 * StandIn server, looks a package up twice through AppStoreHelper, then runs account, host-agent
 * and settings calls and prints each result.
 */
package com.mirino.AppStores;

import android.content.Context;

import com.mirino.api.CC;
import com.mirino.api.HDA;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;
import com.mirino.utils.AppSettingsApi;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: `mvn test -Dtest=LibraryExample`. Starts the stand-in, points the
 * settings at it and calls a few jobs as a calling app would, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		System.out.println("stand-in: " + StandInSettings.point().base);

		AppStoreHelper stores = new AppStoreHelper();
		stores.setAppsDB(new AppsDB(ctx));
		// The first lookup of an unknown package runs before the cache is filled, so it can print
		// null; StoresTest expects exactly that.
		System.out.println("GetPkgInfo, first call: " + stores.GetPkgInfo("com.example.chess"));
		// await repeats the lookup until both the om and the gm parts have arrived, and fails
		// after ten seconds.
		AppInfo ai = StoresTest.await(() -> {
			AppInfo a = stores.GetPkgInfo("com.example.chess");
			return a != null && a.om != null && a.gm != null ? a : null;
		});
		System.out.println("GetPkgInfo after the refresh: " + ai.name + ", " + ai.durl + ", " + ai.imgURL);

		Map<String, String> reg = CC.ccRegisterUser("ann@example.com", "5550100");
		System.out.println("ccRegisterUser: " + reg);
		// The pin in the registration reply is fed straight into the login call.
		System.out.println("ccLoginUser: " + CC.ccLoginUser("ann@example.com", reg.get("pin"), "5550100"));
		System.out.println("HDA.getUserData: " + HDA.getUserData(ctx));
		System.out.println("AppSettingsApi: " + new AppSettingsApi().setFile("apps.cfg").setUserAgent("example")
				.setCountry(CC.getCountryFromGeoLocation()).setOem("acme").setProductVersion("2.5.61").execute());
	}
}
