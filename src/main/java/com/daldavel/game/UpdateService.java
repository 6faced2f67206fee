/*
 * Takes a title and a link as extras, downloads the link on a worker thread to external storage as
 * the title plus ".apk", then starts an ACTION_VIEW intent for that file as a package archive. The
 * static download is a blocking copy that GameAdapter also uses for icons.
 */
package com.daldavel.game;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads the new version that the update dialog names, then hands it to the package installer.
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String title = intent.getStringExtra("apponly_title");
		final String link = intent.getStringExtra("apponly_link");
		// The transfer runs on its own thread because onStartCommand is called on the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					File file = new File(Environment.getExternalStorageDirectory(), title + ".apk");
					download(link, file);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					// A service has no task of its own, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (IOException e) {
				}
				// Reached both on success and after an IOException. Stopping by startId leaves the
				// service running if a newer start is pending.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	// copies the url's body into the file; also used for the game list's icons
	public static void download(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8 * 1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
