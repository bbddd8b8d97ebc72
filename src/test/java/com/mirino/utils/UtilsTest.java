package com.mirino.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.mirino.AppStores.StandInSettings;
import com.mirino.appsettings.MainTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	StandIn standIn;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		standIn = StandInSettings.point();
	}

	AppSettingsApi request(String file) {
		return new AppSettingsApi().setFile(file).setUserAgent("ua").setCountry("DE").setOem("acme")
				.setProductVersion("2.5.61").setGuid("g-1").setHdMode(AppSettingsApi.LABEL_HDPLUS);
	}

	@Test
	public void appSettingsApiFetchesFileOrNullAndChecksValues() {
		assertEquals(new String(readStub("content/apps.cfg")), request("apps.cfg").execute());
		assertNull(request("missing.cfg").execute());
		try {
			request("apps.cfg").setOem("").execute();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Oem can't be null", e.getMessage());
		}
		try {
			new AppSettingsApi().setHdMode("sd");
			fail();
		} catch (RuntimeException e) {
			assertEquals("HdMode is none of hd_plus or legacy", e.getMessage());
		}
	}

	static byte[] readStub(String path) {
		try {
			return Files.readAllBytes(new File("stubs", path).toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageManagerLoadsInBackgroundCachesOnDiskAndInMemory() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageManager im = new ImageManager(activity, "images");
		String url = standIn.base + "/img/com.example.chess.png";
		ImageView iv = new ImageView(activity);
		iv.setTag(url);
		im.displayImage(url, activity, iv);
		for (long end = System.currentTimeMillis() + 10000; iv.getTag() != null && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(iv.getDrawable());
		String path = im.getURL(url);
		assertTrue(path.endsWith("/images/" + ImageManager.url2f(url)));
		assertTrue(new File(path).length() > 0);

		ImageView again = new ImageView(activity);
		im.displayImage(url, activity, again);
		assertNotNull("served from memory at once", again.getDrawable());
	}

	@Test
	public void prefsStoreValuesAndTheLastUpdate() {
		app.getApplicationInfo().targetSdkVersion = 34; // a calling app on a current SDK
		Prefs p = new Prefs(app, "test");
		p.add("a", "1");
		p.add("b", "2");
		p.remove("b");
		assertEquals("1", p.get("a"));
		assertNull(p.get("b"));
		assertEquals(1, p.getAll().size());
		assertTrue(p.isUpdateRequired("x"));
		p.setLastUpdate("x");
		assertFalse(p.isUpdateRequired("x"));
		assertTrue(p.isUpdateRequired("y"));
	}

	@Test
	public void s2pHelperChecksTokenStartsSetupAndBuildsMessages() throws Exception {
		S2PHelper s2p = new S2PHelper(app);
		assertFalse(s2p.isS2PMappingDone());
		MainTest.install("com.mirino.s2p", "S2P", false);
		Context c = app.createPackageContext("com.mirino.s2p", 0);
		assertFalse(s2p.isS2PMappingDone());
		c.getSharedPreferences("FL", 0).edit().putString("token", " ").commit();
		assertFalse(s2p.isS2PMappingDone());
		c.getSharedPreferences("FL", 0).edit().putString("token", "t-1").commit();
		assertTrue(s2p.isS2PMappingDone());

		s2p.startS2PGPSetup("com.example.chess", "Chess");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals("com.mirino.START_S2PGP_SETUP", i.getAction());
		assertEquals("com.example.chess", i.getStringExtra(S2PHelper.PACKAGE));
		assertEquals("Chess", i.getStringExtra("title"));

		Message hide = S2PHelper.getPackageHideMessage("p.hide", true);
		assertEquals(S2PHelper.HIDE_PACKAGE, hide.what);
		assertEquals("p.hide", S2PHelper.getPackageFromMessage(hide));
		assertTrue(S2PHelper.needToForceLaunch(hide));
		Message del = S2PHelper.getPackageDeleteMessage("p.del", true);
		assertTrue(S2PHelper.getIsForcedFromMessage(del));
		assertFalse(S2PHelper.needToForceLaunch(del));
		assertEquals(S2PHelper.ADD_TO_FORCED_LAUNCH, S2PHelper.getPackageForceLaunchMessage("p").what);
		assertFalse(S2PHelper.getIsForcedFromMessage(S2PHelper.getPackageShowMessage("p.show")));
	}

	@Test
	public void gamepopIsTheManufacturerProperty() {
		assertFalse(new GamepopHelper(app).isDeviceGamepop());
		ShadowSystemProperties.override("ro.product.manufacturer", "RockChip");
		assertTrue(new GamepopHelper(app).isDeviceGamepop());
	}

	@Test
	public void googleMarketHelperFindsMarketAndAccountsAndGetsApps() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogleMarketHelper gm = new GoogleMarketHelper(activity);
		assertFalse(gm.isMarketInstalled());
		gm.getApp("com.example.chess");
		assertEquals(standIn.base + "/amiurl", shadowOf(app).getNextStartedActivity().getDataString());

		assertFalse(gm.isMarketActivated());
		shadowOf(AccountManager.get(app)).addAccount(new Account("device-id", "com.google"));
		assertFalse(gm.isMarketActivated());
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
		assertTrue(gm.isMarketActivated());
		assertEquals(List.of("ann@example.com"), gm.getGoogleAccounts());

		MainTest.install("com.google.android.gsf", "Services", false);
		MainTest.install("com.google.android.gsf.login", "Login", false);
		assertFalse(gm.isMarketInstalled());
		MainTest.install("com.android.vending", "Market", false);
		gm = new GoogleMarketHelper(activity);
		assertTrue(gm.isMarketInstalled());
		File log = new File(System.getenv("DEVICE_TOOLS_LOG"));
		log.delete();
		assertTrue(gm.getApp("com.example.chess"));
		assertEquals(List.of("am start -n com.android.vending/.TabbedAssetInfoActivity -d market://details?id=com.example.chess"),
				Files.readAllLines(log.toPath()));

		gm.openMarketPage("com.example.maps");
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.vending", page.getPackage());
		assertEquals("market://details?id=com.example.maps", page.getDataString());

		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		gm.get3rdPartyMarketConnector(standIn.base + "/apk/connector.apk");
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("apk of connector.apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}
}
