/*
 * Downloads off the main thread: doInBackground takes only the first URL argument and streams it
 * in 8 KB chunks into a file in the given folder under the external files folder. The file is
 * named after the last segment of the URL's path, and the method returns the file's absolute path.
 */
package com.mirino.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a URL into a folder under the app's external files folder and hands the file's path,
 * or null on failure, to onPostExecute.
 */
public class DownloadURL extends AsyncTask<String, Void, String> {
	String TAG = L.TAG + getClass().getSimpleName();
	private final String m_dirName;
	private final Context m_ctx;

	public DownloadURL(String dirName, Context context) {
		m_dirName = dirName;
		m_ctx = context;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			URL url = new URL(urls[0]);
			File dir = new File(m_ctx.getExternalFilesDir(null), m_dirName);
			dir.mkdirs();
			// A later download whose path ends in the same name overwrites the earlier file.
			File file = new File(dir, new File(url.getPath()).getName());
			InputStream in = url.openConnection().getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; )
				out.write(buf, 0, n);
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return null;
		}
	}
}
