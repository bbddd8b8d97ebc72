package com.mirino.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Runs commands in the device's root shell.
 */
public class Rooted {
	static String TAG = L.TAG + "Rooted";

	/**
	 * True when an su binary is on the PATH.
	 */
	public static boolean isRooted() {
		String path = System.getenv("PATH");
		if (path != null)
			for (String dir : path.split(File.pathSeparator))
				if (new File(dir, "su").canExecute())
					return true;
		return false;
	}

	public static void exec(String cmd) {
		exec(new String[] { cmd });
	}

	/**
	 * Writes each command to su's input, then exit, and waits for the shell to end.
	 */
	public static void exec(String[] cmds) {
		try {
			// stderr is merged into stdout so one reader drains both, and the shell cannot block
			// on a full error pipe.
			Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
			Writer w = new OutputStreamWriter(p.getOutputStream());
			for (String c : cmds) {
				Log.d(TAG, "exec: " + c);
				w.write(c + "\n");
			}
			// exit ends the shell, so readLine reaches the end of output and waitFor returns.
			w.write("exit\n");
			w.close();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = out.readLine()) != null; )
				Log.d(TAG, line);
			p.waitFor();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}
}
