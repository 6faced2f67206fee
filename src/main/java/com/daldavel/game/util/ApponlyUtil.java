/*
 * Static settings for the update and game-list requests: URL templates with format placeholders,
 * the icon cache directory under external storage, and the screen density used to size list rows.
 */
package com.daldavel.game.util;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;

public class ApponlyUtil {
	// The AppONLY service; on this machine its stand-in in stubs/apponly answers on this port.
	public static String urlUpdate = "http://127.0.0.1:8765/update?package=%s&version=%d&lang=%s&platform=%d";
	public static String urlGameList = "http://127.0.0.1:8765/games?package=%s&lang=%s&platform=%d";
	public static final String iconCacheRoot = Environment.getExternalStorageDirectory().getPath() + "/apponly/";
	public static String iconCacheDir = iconCacheRoot;
	public static float density = 1.0f;

	/**
	 * Until this runs, density stays 1.0.
	 */
	public static void getDensity(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}
}
