/*
 * Tests the store lookups against the StandIn server under Robolectric. Several calls give nothing
 * or only part of the data at first and are complete only later, so a test calls once and then
 * polls with await until the later answer shows. setUp reapplies StandInSettings before each test,
 * which restores URL fields that an earlier test overwrote, and gives the helper a new AppsDB on
 * the Robolectric application.
 */
package com.mirino.AppStores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirino.api.AM;
import com.mirino.db.AppInfo;
import com.mirino.db.AppsDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	StandIn standIn;
	AppStoreHelper helper = new AppStoreHelper();

	/** Polls what reached the stand-in until f gives non-null; fails after ten seconds. */
	static <T> T await(Callable<T> f) throws Exception {
		// f runs at once and then every 50 ms; the sleep sits in the update clause, so it only
		// follows a null result.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T v = f.call();
			if (v != null)
				return v;
		}
		throw new AssertionError("the stand-in never got it");
	}

	/** The store's row of pkg in the cloud's match table, null while it has none. */
	static String amRow(String pkg, String store) {
		// A failed read gives a null map, which counts as no row yet, so await keeps polling.
		Map<String, String> m = AM.getAppInfo(pkg);
		return m == null ? null : m.get(store);
	}

	static List<String> names(List<AppInfo> ail) {
		List<String> out = new ArrayList<String>();
		for (AppInfo ai : ail)
			out.add(ai.name);
		return out;
	}

	@Before
	public void setUp() throws Exception {
		standIn = StandInSettings.point();
		L.initDD(true, false, true, true);
		helper.setAppsDB(new AppsDB(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void getPkgInfoRefreshesAnUnknownPackageThenFindsIt() throws Exception {
		// An unknown package gives null at first; the poll then waits until both its gm and its om
		// parts are filled.
		assertNull(helper.GetPkgInfo("com.example.sudoku"));
		AppInfo ai = await(() -> {
			AppInfo a = helper.GetPkgInfo("com.example.sudoku");
			return a != null && a.gm != null && a.om != null ? a : null;
		});
		assertEquals("Sudoku Daily", ai.name);
		assertEquals("http://api2.1mobile.com/apk/com.example.sudoku.apk", ai.durl);
		assertEquals(standIn.base + "/img/com.example.sudoku.png", ai.imgURL);
	}

	@Test
	public void searchPackageRunsAllFourStoresThenListsEach() throws Exception {
		AppInfo ai = new AppInfo();
		ai.pkgName = "com.example.checkers";
		ai.name = "Board Games";
		Map<String, List<AppInfo>> first = helper.SearchPackage(ai);
		// The first search has no om list yet; the poll then waits until every one of the four
		// stores lists at least two apps.
		assertNull(first.get("om"));
		Map<String, List<AppInfo>> res = await(() -> {
			Map<String, List<AppInfo>> r = helper.SearchPackage(ai);
			for (String k : new String[] { "om", "gj", "az", "gm" })
				if (r.get(k) == null || r.get(k).size() < 2)
					return null;
			return r;
		});
		assertEquals(List.of("Chess Master", "Checkers Classic"), names(res.get("om")));
		assertEquals(List.of("Chess Master", "Checkers Classic"), names(res.get("gm")));
		// Amazon and GetJar rows start with the store's own id.
		assertEquals("B00CHESS01", res.get("az").get(0).az);
		assertEquals("B00CHESS01", res.get("az").get(0).durl);
		// Index 1 is Checkers Classic, whose GetJar row carries its id and the GetJar apk URL as
		// durl.
		assertEquals("810002", res.get("gj").get(1).gj);
		assertEquals("http://www.getjar.com/apk/com.example.checkers.apk", res.get("gj").get(1).durl);
		assertEquals("Checkers Classic", res.get("gj").get(1).name);
	}

	@Test
	public void getSimilarScrapesAndReportsThenAnswersFromTheCloud() throws Exception {
		// Looking up maps first puts its gm row in the cloud table, which await confirms, so the
		// later similar-app answer can resolve com.example.maps.
		GoogleMarket.SearchPkgName("com.example.maps");
		await(() -> amRow("com.example.maps", "gm"));
		List<AppInfo> scraped = helper.GetSimilar("com.example.weather");
		assertEquals("Weather Now", scraped.get(0).name);
		// sg1 holds the similar packages, each after a ';', the form that AM.getSimilar reports.
		assertEquals(";com.example.maps", scraped.get(0).sg1);
		// The second answer comes from the cloud once the report has landed, recognised by
		// com.example.maps becoming the first entry.
		List<AppInfo> fromCloud = await(() -> {
			List<AppInfo> l = helper.GetSimilar("com.example.weather");
			return l.get(0).pkgName.equals("com.example.maps") ? l : null;
		});
		assertEquals(List.of("City Maps"), names(fromCloud));
	}

	@Test
	public void googleMarketLooksUpCachesReportsAndSearches() throws Exception {
		AppInfo ai = GoogleMarket.SearchPkgName("com.example.notes");
		assertEquals("Quick Notes", ai.name);
		assertEquals("Paper Tools", ai.dev_name);
		assertEquals("Productivity", ai.category);
		assertEquals(standIn.base + "/store/apps/details?id=com.example.notes", ai.marketURL);
		// The gm row is posted after the lookup returns, so it is polled; it ends with the app's
		// name.
		assertTrue(await(() -> amRow("com.example.notes", "gm")).endsWith(";Quick Notes"));
		assertTrue(await(() -> com.mirino.api.OP.getAds("com.example.notes")).get("info").contains("\"dev_name\":\"Paper Tools\""));

		assertEquals(List.of("Weather Now", "City Maps"), names(GoogleMarket.Search("sky")));
		// The &hl=en suffix after the id is dropped, and only the package is kept.
		assertEquals("com.example.maps", GoogleMarket.getPkgName(GoogleMarket.GMS_URL + "com.example.maps&hl=en"));

		List<String> cached = new ArrayList<String>();
		// loadDBInfo is an inner class, so it needs an enclosing GoogleMarket instance;
		// execute().get() waits for its result.
		for (AppInfo c : new GoogleMarket().new loadDBInfo().execute().get())
			cached.add(c.pkgName);
		// The sky search also cached the apps it found, so weather and maps appear beside notes;
		// containsAll allows further rows.
		assertTrue(cached.containsAll(List.of("com.example.notes", "com.example.weather", "com.example.maps")));
	}

	@Test
	public void storesLookUpAndSearchThenReport() throws Exception {
		AppInfo om = OneMobile.SearchPkgName("com.example.weather");
		assertEquals("Weather Now", om.name);
		assertEquals(List.of("Quick Notes"), names(OneMobile.Search("notes")));
		// The om search reports a row for notes, which lands later and is therefore polled.
		assertTrue(await(() -> amRow("com.example.notes", "om")).startsWith("com.example.notes;0;"));

		assertEquals("B00MAPSX06;com.example.maps;;", Amazon.SearchPkgName("com.example.maps").az);
		List<AppInfo> az = Amazon.Search("sudoku");
		assertEquals("B00SUDOK03", az.get(0).az);
		assertEquals("Sudoku Daily", az.get(0).name);

		List<AppInfo> gj = new GetJar().NS_Search("quick", "com.example.notes");
		assertEquals(List.of("Quick Notes"), names(gj));
		// The reply echoes the linked GetJar id for notes.
		assertTrue(GetJar.linkID("com.example.notes", gj.get(0)).contains("\"gj\":\"810005\""));
		L.initDD(false, true, true, true);
		// The next lookup of notes is expected to take its download URL from the linked GetJar id.
		AppInfo linked = await(() -> {
			AppInfo a = helper.GetPkgInfo("com.example.notes");
			return a != null && a.durl != null ? a : null;
		});
		assertEquals("http://www.getjar.com/apk/com.example.notes.apk", linked.durl);
	}

	@Test
	public void failingStoresGiveNullAndReportNothing() throws Exception {
		assertNull(OneMobile.SearchPkgName("com.example.unknown"));
		assertNull(GoogleMarket.SearchPkgName("com.example.unknown"));
		assertNull(Amazon.SearchPkgName("com.example.unknown"));
		assertNull(OneMobile.Search("zzzz"));

		// A failed lookup reports nothing, so the cloud table has no gm row for the package.
		assertNull(amRow("com.example.unknown", "gm"));

		// No server answers on port 1 of the loopback address, so these calls fail at connect; the
		// finally block reapplies StandInSettings so that later tests get the server's URLs back.
		GoogleMarket.GMS_URL = "http://127.0.0.1:1/details?id=";
		AM.AM_BASE_URL = "http://127.0.0.1:1/am";
		try {
			assertNull(GoogleMarket.SearchPkgName("com.example.chess"));
			assertNull(helper.GetPkgInfo("com.example.chess"));
			assertNull(helper.SearchPackage(new AppInfo("com.example.chess", 0, null, null, null)));
		} finally {
			StandInSettings.point();
		}
	}

	@Test
	public void appsDbReplacesByPackageAndListsAllForNullKey() throws Exception {
		List<android.database.Cursor> opened = new ArrayList<android.database.Cursor>();
		// Records every cursor handed out, so the test can check afterwards that each one was
		// closed.
		AppsDB db = new AppsDB(RuntimeEnvironment.getApplication()) {
			@Override
			public synchronized android.database.Cursor getCursor(String pkgName) {
				android.database.Cursor c = super.getCursor(pkgName);
				opened.add(c);
				return c;
			}
		};
		db.add(new AppInfo("Old", "u", "i", "p.one"));
		AppInfo again = new AppInfo("New", "u", "i", "p.one");
		again.similar = "p.two";
		db.add(again);
		db.add(new AppInfo("Two", "u", "i", "p.two"));
		// The second add of p.one replaced the first, so the row carries New's name and similar.
		AppInfo one = db.getNext(db.getCursor("p.one"));
		assertEquals("New", one.name);
		assertEquals("p.two", one.similar);
		android.database.Cursor all = db.getCursor(null);
		assertEquals(2, all.getCount());
		db.getNext(all);
		db.getNext(all);
		// Two rows, so the third getNext returns null and closes the cursor.
		assertNull(db.getNext(all));
		// A cached row with its similar apps is answered from the cache, not the store.
		GoogleMarket.setAppsDB(db);
		opened.clear();
		assertEquals("New", GoogleMarket.SearchPkgName("p.one").name);
		// The cached lookup is expected to open exactly two cursors.
		assertEquals(2, opened.size());
		for (android.database.Cursor c : opened)
			assertTrue("the lookup closes its cursors", c.isClosed());
	}
}
