package com.mirino.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All instances share one static helper, so the first instance's cache directory and thread pool
 * serve everyone.
 */
public class ImageManager {


	static ImageManagerHelper m_imh = null;

	public ImageManager(Context context, String dirName) {

		File cacheDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Uses external app storage when mounted, otherwise the internal cache dir.
			cacheDir = new File(context.getExternalFilesDir(null), dirName);
		} else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		
		// Later instances keep the first helper, so their dirName is ignored.
		if(m_imh == null) {
		  m_imh = new ImageManagerHelper(cacheDir, 3);
		}
	}

	/**
	 * Workers only load a view whose tag equals url, so callers must set the view's tag to url
	 * first or the request is dropped.
	 */
	public void displayImage(String url, Activity activity, ImageView imageView) {
		m_imh.displayImage(url, activity, imageView);
	}
	
	public String getURL(String url)
	{
	  return m_imh.getURL(url);
	}


	/**
	 * The file name comes from url.hashCode(): "abc" gives "i96354.png". URLs with equal hashes
	 * share one file.
	 */
	public static String url2f(String url) {
		return ("i" + String.valueOf(url.hashCode()) + ".png");
	}

	public class ImageManagerHelper {
		String TAG = "AAA/" + this.getClass().getSimpleName();
		private ConcurrentHashMap<String, SoftReference<Bitmap>> imageMap = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

		private File cacheDir;
		private ImageQueue imageQueue = new ImageQueue();
		private Thread imageLoaderThread;
		private Thread[] workers;

		public ImageManagerHelper(File cacheDir, int maxThreads) {

			// Find the dir to save cached images
			this.cacheDir = cacheDir;

			// Do not allow 0 or negative threads
			maxThreads = (maxThreads < 1) ? 1 : maxThreads;

			// Create the worker threads
			workers = new Thread[maxThreads];
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new Thread(new ImageQueueManager());
				// Low priority, to avoid affecting UI performance
				workers[i].setPriority(Thread.NORM_PRIORITY - 1);
				workers[i].start();
			}
			imageLoaderThread = workers[0];
		}

		// Shows the cached bitmap for 'url' if it is still in memory;
		// otherwise queues a background load for it and clears the view
		// for now.
		public void displayImage(String url, Activity activity,
				ImageView imageView) {
			// A cleared soft reference counts as a miss, so the image is queued again.
			if (imageMap.containsKey(url) && imageMap.get(url).get() != null) {
				imageView.setImageBitmap(imageMap.get(url).get());
			} else {
				queueImage(url, activity, imageView);
				imageView.setImageDrawable(null);
			}
		}

		private void queueImage(String url, Activity activity,
				ImageView imageView) {
			// This ImageRef instance holds the target view and activity
			// along with the url
			ImageRef p = new ImageRef(url, activity, imageView);

			// Sync on the vector of requests
			synchronized (imageQueue.imageRefs) {
				// Add this request to the queue
				imageQueue.imageRefs.add(p);
				// Tell the background thread to wake up if it's sleeping
				imageQueue.imageRefs.notifyAll();
			}
			// Start the thread if it hasn't been
			if (imageLoaderThread.getState() == Thread.State.NEW)
				imageLoaderThread.start();
		}

		// The actual heavy-lifter of the image loading gets done in this
		// method
		// (running in a separate thread). It gets the image from local or
		// network
		// and caches the result locally, on the filesystem.
		private Bitmap getBitmap(String url) {
			// Generate a filename based on the URL
		  
			String filename = (ImageManager.url2f(url));
			// Assume the image is located in the local cache
			File file = new File(cacheDir, filename);
			// Try to decode the contents of the local file
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// If it doesn't decode to a bitmap, go to the network
			if (bitmap == null) {
				// Any failure returns null. The worker still caches that null and the displayer
				// then clears the view.
				try {
					InputStream is = new URL(url).openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					writeFile(bitmap, file);
				} catch (Exception ex) {
					Log.d(TAG, ex.toString());
					bitmap = null;
				}
			}
			return bitmap;
		}

		/**
		 * Writes a Bitmap to a file.
		 * 
		 * @param bmp
		 *            The bitmap to write.
		 * @param file
		 *            The file to write to.
		 */
		private void writeFile(Bitmap bmp, File file) {
			FileOutputStream out = null;

			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality value 80 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
			}
		}

		// Handles displaying the bitmap in the UI thread.

		private class BitmapDisplayer implements Runnable {
			Bitmap bitmap;
			ImageView imageView;
			String url;

			public BitmapDisplayer(Bitmap b, ImageView i, String url) {
				bitmap = b;
				imageView = i;
				this.url = url;
			}

			/**
			 * Runs on the UI thread. The bitmap is set only if the view's tag still equals url, so
			 * a view reused for another url is left alone. The tag is then cleared, so later
			 * queued loads for this view are skipped.
			 */
			public void run() {

				Object o = imageView.getTag();

				if (bitmap != null && o != null) {
					if (((String) o).equals(url)) {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(null);
					}
				} else if (o != null) {
					imageView.setImageDrawable(null);
				}

			}
		}

		/**
		 * Does blocking network I/O on the caller's thread. Returns the cached file path, or null
		 * if nothing could be decoded.
		 */
		public String getURL(String urlstr) {
			String filename = (ImageManager.url2f(urlstr));
			File file = new File(cacheDir, filename);
			String filepath = null;
			// Try to decode the contents of the local file
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// If it doesn't decode to a bitmap, go to the network
			if (bitmap != null) {
				filepath = file.getAbsolutePath();
			} else {
				try {
          InputStream is = new URL(urlstr).openConnection().getInputStream();
          bitmap = BitmapFactory.decodeStream(is);
          is.close();
          if (bitmap != null) {
            writeFile(bitmap, file);
            filepath = file.getAbsolutePath();
          }
				} catch (Exception ex) {
					Log.d(TAG, ex.toString());
					filepath = null;
				}
			}
			return filepath;
		}

		// A queued image request: the URL of the requested image, the
		// view to show it in and the activity whose UI thread updates
		// that view.
		private class ImageRef {
			public String url;
			public Activity activity;
			public ImageView imageView;

			public ImageRef(String url, Activity activity, ImageView imageView) {
				this.url = url;
				this.activity = activity;
				this.imageView = imageView;

			}
		}

		// Wraps a Vector of image requests.
		// It acts as the message queue for handling requests between the
		// main
		// UI thread and the background loader threads.
		private class ImageQueue {
			private Vector<ImageRef> imageRefs = new Vector<ImageRef>();

			/**
			 * The index advances only when nothing was removed, because remove shifts the next
			 * element into slot i.
			 */
			public void Clean(ImageView v) {
				for (int i = 0; i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == v) {
						imageRefs.remove(i);
						continue;
					}
					i++;
				}
			}
		}

		private class ImageQueue2 {
			private LinkedList<ImageRef> imageRefs = new LinkedList<ImageRef>();

			public void Clean(ImageView v) {
				for (int i = 0; i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == v) {
						imageRefs.remove(i);
						continue;
					}
					i++;
				}
			}
		}

		// Provides a loop for the background thread to constantly
		// check the message queue for requests, and then deal with them
		private class ImageQueueManager implements Runnable {
			/**
			 * The size is checked again under the lock because another worker may have taken the
			 * item after the wakeup. An interrupt during wait ends the thread.
			 */
			public void run() {
				try {

					for (;;) {
						synchronized (imageQueue.imageRefs) {
							if (imageQueue.imageRefs.size() == 0) {
								imageQueue.imageRefs.wait();
							}
						}

						// If there are requests in the queue
						if (imageQueue.imageRefs.size() != 0) {
							ImageRef imageToLoad = null;
							synchronized (imageQueue.imageRefs) {
								if (imageQueue.imageRefs.size() != 0) {
									imageToLoad = imageQueue.imageRefs
											.remove(0);
								}
							}

							if (imageToLoad == null) {
								continue;
							}
							Object tag = imageToLoad.imageView.getTag();
							// The tag is cast to String. A non-String tag throws
							// ClassCastException, which is not caught here and ends this worker.
							if (tag != null
									&& ((String) tag).equals(imageToLoad.url)) {
								Bitmap bmp = getBitmap(imageToLoad.url);
								imageMap.put(imageToLoad.url,
										new SoftReference<Bitmap>(bmp));
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
										bmp, imageToLoad.imageView,
										imageToLoad.url);
								imageToLoad.activity.runOnUiThread(bmpDisplayer);
							}

						}

						// Checked once per pass; interrupted() also clears the flag.
						if (Thread.interrupted())
							break;
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
