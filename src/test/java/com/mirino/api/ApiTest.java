/*
 * Tests the API clients against the StandIn server under Robolectric: accounts, config names, the
 * host agent, the local agent, the ads service and the results when no server answers. Tests
 * overwrite URL fields and Robolectric system-property overrides freely. setUp reapplies
 * StandInSettings before each test, which restores its URL fields and its two agent properties but
 * no other override.
 */
package com.mirino.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mirino.AppStores.StandInSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	StandIn standIn;
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		standIn = StandInSettings.point();
	}

	@Test
	public void ccAccountsRegisterLogInAndManage() {
		Map<String, String> reg = CC.ccRegisterUser("ann@example.com", "5550100");
		assertEquals("false", reg.get("need_password"));
		assertEquals(6, reg.get("pin").length());
		assertEquals(Map.of("need_password", "true"), CC.ccRegisterUser("ann@example.com", "5550100"));

		Map<String, String> login = CC.ccLoginUser("ann@example.com", reg.get("pin"), "5550100");
		assertEquals("true", login.get("success"));
		assertEquals(reg.get("key"), login.get("key"));
		assertEquals(reg.get("secret"), login.get("secret"));
		Map<String, String> wrong = CC.ccLoginUser("ann@example.com", "000", "5550100");
		assertEquals("false", wrong.get("success"));
		assertEquals("wrong password", wrong.get("reason"));

		assertTrue(CC.ccForgotPassword("ann@example.com"));
		assertFalse(CC.ccForgotPassword("bob@example.com"));
		// A '+' in the email or the number reaches the server as sent.
		CC.ccRegisterUser("ann+alerts@example.com", "+4915112345678");
		assertTrue(CC.ccForgotPassword("ann+alerts@example.com"));
		assertTrue(CC.ccSendSMS("+4915112345678", "1234").contains("\"phone_no\":\"+4915112345678\",\"pin\":\"1234\""));
		assertTrue(CC.changeAppInstallStatus("ann@example.com", "com.example.chess", "sig"));
		assertFalse(CC.changeAppInstallStatus("bob@example.com", "com.example.chess", "sig"));

		// A reply without is_new is no answer at all.
		L.CC_REGISTER_USER_URL = standIn.base + "/ccpin";
		assertNull(CC.ccRegisterUser("carl@example.com", "5550101"));
	}

	@Test
	public void getUrlsListsCandidatesForVersionGlModeAndCountry() {
		assertEquals("DE", CC.getCountryFromGeoLocation());
		// These overrides are served through Robolectric's SystemProperties shadow and stay until
		// they are changed or reset.
		ShadowSystemProperties.override("bst.config.oem", "acme");
		ShadowSystemProperties.override("bst.config.GlMode", "1");
		// The same version that the host agent reports in getUserData below.
		String v = "2.5.61.6343";
		assertEquals(List.of("cfg_" + v + ".DE.json", "cfg_2.5.61.DE.json", "cfg_" + v + "_acme.json", "cfg_" + v + ".json",
				"cfg_acme.json", "cfg_2.5.61_acme.json", "cfg_2.5.61.json", "cfg_2.5.json", "cfg.json"),
				CC.getUrls(ctx, "cfg_", "cfg.json"));
		ShadowSystemProperties.override("bst.config.GlMode", "0");
		assertEquals(List.of("cfg_2.5.61_nogl.json"), CC.getUrls(ctx, "cfg_", "cfg.json"));

		// No host agent and no version property: one URL, by GL mode.
		ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:1");
		assertEquals(List.of("cfg_nogl.json"), CC.getUrls(ctx, "cfg_", "cfg.json"));
		ShadowSystemProperties.override("bst.config.GlMode", "1");
		assertEquals(List.of("cfg.json"), CC.getUrls(ctx, "cfg_", "cfg.json"));
		// A version of fewer than three parts gives no candidates.
		ShadowSystemProperties.override("bst.config.GlMode", "0");
		ShadowSystemProperties.override("bst.config.version", "2.5");
		assertEquals(List.of(), CC.getUrls(ctx, "cfg_", "cfg.json"));
	}

	@Test
	public void hostAgentKeepsUserDataPinAndApps() throws Exception {
		// The version comes from the host agent behind the agent address that StandInSettings set.
		assertEquals("2.5.61.6343", HDA.getUserData(ctx).get("version"));
		assertEquals("OK", HDA.showNotification(ctx, "Title", "Message"));
		assertEquals("OK", HDA.showFENotification(ctx, List.of(new BasicNameValuePair("msg", "hello"))));
		assertTrue(HDA.saveEmailToRegistry(ctx, "ann@example.com"));
		assertEquals("ann@example.com", HDA.getUserData(ctx).get("email"));

		// Before any keys are saved, the agent answers unauthorized in place of a pin.
		assertEquals("unauthorized", HDA.getCCPinFromRegistry(ctx));
		assertTrue(HDA.saveCCKeysPinToRegistry(ctx, "k", "s", "4321"));
		assertEquals("4321", HDA.getCCPinFromRegistry(ctx));
		// The second save variant overwrites the pin that the first one stored.
		assertTrue(HDA.saveCCKeysPinToRegistry2(ctx, "k", "s", "8765"));
		assertEquals("8765", HDA.getCCPinFromRegistry(ctx));

		assertTrue(HDA.logAppClickToGA(ctx, "com.example.chess", "Chess", "1.0", "home"));
		assertTrue(HDA.quitFrontent(ctx));
		// received records each request as its path followed by its form fields, so both calls can
		// be checked after the fact.
		assertTrue(standIn.received.contains("/logappclick {package=com.example.chess, appname=Chess, appver=1.0, clickloc=home}"));
		assertTrue(standIn.received.contains("/quitfrontend {}"));

		File icon = File.createTempFile("icon", ".png");
		icon.deleteOnExit();
		// Seven bytes are written, so an icon_bytes of 7 in the reply shows that the whole file
		// was sent.
		Files.write(icon.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 });
		assertEquals("{\"success\":true,\"name\":\"Chess\",\"package\":\"com.example.chess\",\"icon_bytes\":7}",
				HDA.addMyApp(ctx, "Chess", "com.example.chess", ".Main", icon.getPath()));
		// A name with non-ASCII letters is expected to come back unchanged from the agent.
		assertEquals("Échecs Zürich", new JSONObject(HDA.addMyApp(ctx, "Échecs Zürich", "com.example.chess", ".Main",
				icon.getPath())).getString("name"));
		// A missing icon file makes addMyApp return null instead of posting without it.
		assertNull(HDA.addMyApp(ctx, "Chess", "com.example.chess", ".Main", "/no/such/icon.png"));

		// With no agent address set, the host's default one.
		ShadowSystemProperties.reset();
		assertEquals("http://10.0.2.2:5357/getuserdata", HDA.URL(ctx, HDA.GET_USER_DATA));
	}

	@Test
	public void localAgentGetsModeAndRunexOnItsPort() {
		// The local agent is reached on the bstandroidport override, and received must show the
		// mode as a path and runex with the package and activity joined by '+'.
		HCC.setAppMode(ctx, "tablet");
		HCC.runex(ctx, "com.example.chess", ".Main");
		assertTrue(standIn.received.containsAll(List.of("/tablet", "/runex+com.example.chess/.Main")));
	}

	@Test
	public void adsServiceAnswersForPostedApps() {
		OP.PostAppInfo("gm", "{\"pkg_name\":\"com.example.op\",\"app_name\":\"Op\"}");
		assertEquals("{\"pkg_name\":\"com.example.op\",\"app_name\":\"Op\"}", OP.getAds("com.example.op").get("info"));
		assertNull(OP.getAds("com.example.none"));
	}

	@Test
	public void noServerGivesFailureValues() {
		String dead = "http://127.0.0.1:1";
		// Every URL field and both agent properties point at port 1, where nothing listens, so
		// each call fails at connect.
		L.CC_LOGIN_USER = L.CC_REGISTER_USER_URL = L.CC_FORGOT_PASSWORD = L.CC_SEND_SMS_URL = dead;
		L.CC_SET_APP_INSTALL_STATUS = CC.CC_GEO_URL = OP.OP_ADS = dead + "/";
		ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:1");
		ShadowSystemProperties.override("bst.config.bstandroidport", "1");
		assertNull(CC.ccRegisterUser("ann@example.com", "1"));
		assertNull(CC.ccLoginUser("ann@example.com", "1", "1"));
		assertFalse(CC.ccForgotPassword("ann@example.com"));
		assertNull(CC.ccSendSMS("1", "1"));
		assertFalse(CC.changeAppInstallStatus("ann@example.com", "p", "s"));
		assertNull(CC.getCountryFromGeoLocation());
		assertNull(HDA.getUserData(ctx));
		assertNull(HDA.showNotification(ctx, "t", "m"));
		assertFalse(HDA.saveEmailToRegistry(ctx, "ann@example.com"));
		assertNull(HDA.getCCPinFromRegistry(ctx));
		assertNull(OP.getAds("com.example.op"));
		HCC.setAppMode(ctx, "phone");
		// setAppMode returns nothing, so the test can only check that /phone never reached the
		// server.
		assertFalse(standIn.received.contains("/phone"));
	}
}
