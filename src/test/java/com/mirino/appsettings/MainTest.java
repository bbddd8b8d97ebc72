package com.mirino.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File sys, user;

	/** Installs a package as the device would list it; system ones carry FLAG_SYSTEM. */
	public static void install(String pkg, String label, boolean system) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.targetSdkVersion = 23;
		pi.applicationInfo.dataDir = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), pkg).getPath();
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Starts Main as the launcher does and lets its loading task finish. */
	static Main open() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	static List<String> rows(Main m) {
		ListView lv = m.findViewById(R.id.listView1);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			RadioGroup rg = row.findViewById(R.id.radioGroup1);
			out.add(((TextView) row.findViewById(R.id.textView1)).getText() + "="
					+ (rg.getCheckedRadioButtonId() == R.id.full ? "full" : "system"));
		}
		return out;
	}

	static View row(Main m, String label) {
		ListView lv = m.findViewById(R.id.listView1);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((TextView) lv.getChildAt(i).findViewById(R.id.textView1)).getText().toString().equals(label))
				return lv.getChildAt(i);
		throw new AssertionError("no row " + label);
	}

	@Before
	public void setUp() throws Exception {
		sys = tmp.newFile("settings.db");
		user = tmp.newFile("settings_user.db");
		G.SETTINGS_FILE = sys.getPath();
		G.USER_SETTINGS_FILE = user.getPath();
		install("com.example.maps", "Maps", false);
		install("com.example.chess", "Chess", false);
		install("com.example.zoo", "zoo", false);
	}

	@Test
	public void listsUserAppsSortedWithSizesFromBothFiles() throws Exception {
		install("com.android.vending", "Play Store", false);
		install("com.amazon.venezia", "Amazon", false);
		install("getjar.android.client", "GetJar", false);
		install("com.android.calculator", "Calculator", false);
		install("com.mirino.home", "Home", false);
		install("org.vendor.preloaded", "Preloaded", true);
		Files.write(sys.toPath(), "com.example.maps;full\ncom.example.chess;full\n".getBytes());
		Files.write(user.toPath(), "~com.example.chess;full\n".getBytes());

		assertEquals(List.of("Chess=system", "Maps=full", "zoo=system"), rows(open()));
	}

	@Test
	public void loadDbReadsEachLineForm() throws Exception {
		Files.write(sys.toPath(), "a;full\n\nb\n~c\n~d;full\n".getBytes());
		Main m = open();
		m.m_settings.clear();
		m.loadDB(sys.getPath());
		assertEquals(R.id.full, m.m_settings.get("a").size_id);
		assertEquals(R.id.system, m.m_settings.get("b").size_id);
		assertFalse(m.m_settings.containsKey("c"));
		assertFalse(m.m_settings.containsKey("~c"));
		assertEquals(R.id.system, m.m_settings.get("d").size_id);
		assertEquals("~d;full", m.m_settings.get("d").line);
		assertTrue("only the user file feeds the user entries", m.m_user_settings.isEmpty());
	}

	@Test
	public void doneWritesUserFileThroughRootShellAndClosesScreen() throws Exception {
		Files.write(sys.toPath(), "com.example.maps;full\n".getBytes());
		Main m = open();
		row(m, "Maps").findViewById(R.id.system).performClick();
		row(m, "zoo").findViewById(R.id.full).performClick();
		m.findViewById(R.id.button1).performClick();

		List<String> saved = Files.readAllLines(user.toPath());
		assertEquals(2, saved.size());
		assertTrue(saved.containsAll(List.of("~com.example.maps;full", "com.example.zoo;full")));
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
		assertEquals(List.of("Chess=system", "Maps=system", "zoo=full"), rows(open()));

		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Main loading = Robolectric.buildActivity(Main.class).setup().get();
		assertFalse("Done waits for the settings to load", loading.findViewById(R.id.button1).isEnabled());
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loading.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void sizeChangesBackAndForthKeepOneUserEntry() throws Exception {
		Main m = open();
		View chess = row(m, "Chess");
		chess.findViewById(R.id.full).performClick();
		assertEquals("com.example.chess;full", m.m_user_settings.get("com.example.chess").line);
		chess.findViewById(R.id.system).performClick();
		assertEquals("~com.example.chess;full", m.m_user_settings.get("com.example.chess").line);
		chess.findViewById(R.id.full).performClick();
		assertEquals("com.example.chess;full", m.m_user_settings.get("com.example.chess").line);
		assertEquals(1, m.m_user_settings.size());
	}

	@Test
	public void deleteAsksThenUninstallsThroughRootShell() throws Exception {
		File log = new File(System.getenv("DEVICE_TOOLS_LOG"));
		log.delete();
		Main m = open();
		View chess = row(m, "Chess");
		chess.findViewById(R.id.imageButton1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(log.exists());
		assertEquals(View.INVISIBLE, chess.findViewById(R.id.deleted).getVisibility());

		chess.findViewById(R.id.imageButton1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("pm uninstall com.example.chess"), Files.readAllLines(log.toPath()));
		assertEquals(View.VISIBLE, chess.findViewById(R.id.deleted).getVisibility());
		assertEquals(View.INVISIBLE, row(m, "Maps").findViewById(R.id.deleted).getVisibility());
	}
}
