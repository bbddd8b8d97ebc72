package com.mirino.appsettings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: `mvn test -Dtest=AppSettingsStart`. Opens Main on a Robolectric device with a
 * few user apps installed and both settings files seeded under target/appsettings/, prints each
 * row it shows and saves a screenshot to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class AppSettingsStart {
	@Test
	public void start() throws Exception {
		File dir = new File("target/appsettings");
		dir.mkdirs();
		G.SETTINGS_FILE = "target/appsettings/.settings.db";
		G.USER_SETTINGS_FILE = "target/appsettings/.settings_user.db";
		Files.write(new File(G.SETTINGS_FILE).toPath(), "com.example.maps;full\ncom.example.notes;full\n".getBytes());
		Files.write(new File(G.USER_SETTINGS_FILE).toPath(), "~com.example.notes;full\ncom.example.chess;full\n".getBytes());
		MainTest.install("com.example.maps", "Maps", false);
		MainTest.install("com.example.chess", "Chess", false);
		MainTest.install("com.example.notes", "Notes", false);
		MainTest.install("com.example.weather", "Weather", false);

		Main m = MainTest.open();
		for (String row : MainTest.rows(m))
			System.out.println("row: " + row);

		View root = m.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main.png");
	}
}
