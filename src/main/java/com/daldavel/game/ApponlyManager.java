/*
 * Fetches an app-update notice and a list of other games from remote JSON endpoints on background
 * threads, caches the results in a private shared preferences file, and shows dialogs for
 * updating, browsing games, exiting and rating. Building an instance records the language and the
 * icon cache directory, then starts the update and list threads. The update thread hands its
 * result to myHandler, which shows a dialog on the thread that built the manager. The list thread
 * publishes a parsed list into the static gameList, which the static showGameList reads later.
 * Rating prompts are throttled through a stored due time that callRateDialog checks.
 */
package com.daldavel.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.daldavel.game.adapter.GameAdapter;
import com.daldavel.game.obj.Game;
import com.daldavel.game.util.ApponlyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApponlyManager {
	private Context context;
	private Activity activity;
	/**
	 * Message code that the update thread posts and myHandler switches on.
	 */
	private final int UPDATE_DOWN = 1;
	/**
	 * Language code from the default locale, set by every constructor; the dialogs switch to
	 * Chinese strings only when it equals "zh", ignoring case, and stay in English before any
	 * instance is built.
	 */
	private static String lang = "";
	/**
	 * Replaced as a whole by parseGamesJson on a worker thread; volatile so that showGameList on
	 * the UI thread sees the newly assigned list. Null until a list has been parsed.
	 */
	private static volatile List<Game> gameList;
	/**
	 * Set by the most recent constructor; when false, showGameList never shows the list, even if
	 * one was parsed earlier.
	 */
	private static boolean ifGetGameList = true;

	public ApponlyManager(Activity act) {
		activity = act;
		context = act.getApplicationContext();
		ApponlyUtil.getDensity(activity);
		// The icon cache path is shared static state, so each instance points it at a subfolder
		// named after the package.
		ApponlyUtil.iconCacheDir = ApponlyUtil.iconCacheRoot + context.getPackageName() + "/";
		lang = Locale.getDefault().getLanguage();
		ifGetGameList = true;
		updateGame();
		getGameList();
	}

	/**
	 * Lets the caller skip the update check or the list fetch; skipping the list also makes
	 * showGameList fall back to its exit prompt or failure toast.
	 */
	public ApponlyManager(Activity act, boolean ifUpdateGame, boolean ifGetList) {
		activity = act;
		context = act.getApplicationContext();
		ApponlyUtil.getDensity(activity);
		ApponlyUtil.iconCacheDir = ApponlyUtil.iconCacheRoot + context.getPackageName() + "/";
		lang = Locale.getDefault().getLanguage();
		ifGetGameList = ifGetList;
		if (ifUpdateGame)
			updateGame();
		if (ifGetList)
			getGameList();
	}

	private void updateGame() {
		new Thread(updateRunnable).start();
	}

	private void getGameList() {
		new Thread(getGameListRunnable).start();
	}

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			SharedPreferences setting = context.getSharedPreferences(
					"AppONLY SDK", Context.MODE_PRIVATE);
			long lastTime = setting.getLong("update_time", 0);
			long nowTime = System.currentTimeMillis();
			// Checks at most once per 24 hours (86,400,000 ms) after update_time, which defaults
			// to 0 so the first run always checks. myHandler writes update_time only after showing
			// an update dialog, so a "no update" reply lets the check run again on every
			// construction.
			if (nowTime > (lastTime + 1000 * 60 * 60 * 24)) {
				try {
					HttpClient client = new DefaultHttpClient();
					String packageName = context.getPackageName();
					int versionCode = context.getPackageManager()
							.getPackageInfo(packageName, 0).versionCode;
					// Fills the update URL template with the package name, the version code, the
					// language and the constant 2.
					String url = String.format(ApponlyUtil.urlUpdate,
							packageName, versionCode, lang, 2);
					HttpGet request = new HttpGet(url);
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inStream = entity.getContent();
						String jsonString = convertStreamToString(inStream);
						parseUpdateJsonString(jsonString);
					}
				} catch (Exception e) {

				}
			}
		}
	};

	private Runnable getGameListRunnable = new Runnable() {
		public void run() {
			SharedPreferences setting = context.getSharedPreferences(
					"AppONLY SDK", Context.MODE_PRIVATE);

			String gameJson = setting.getString("game_list", null);
			long lastTime = setting.getLong("get_list_time", 0);
			long nowTime = System.currentTimeMillis();
			// Fetches when the cache is over a day old or nothing is cached; otherwise it parses
			// the cached JSON without network access.
			if (nowTime > (lastTime + 1000 * 60 * 60 * 24)
					|| TextUtils.isEmpty(gameJson)) {
				try {
					String packageName = context.getPackageName();
					HttpClient httpClient = new DefaultHttpClient();
					String url = String.format(ApponlyUtil.urlGameList,
							packageName, lang, 2);
					HttpGet request = new HttpGet(url);
					HttpResponse response = httpClient.execute(request);
					HttpEntity entity = response.getEntity();
					// A response without a body ends the run without falling back to the cached
					// list.
					if (entity == null)
						return;
					InputStream inStream = entity.getContent();
					String newJson = convertStreamToString(inStream);
					// Throwing here sends an unusable reply into the catch below, so the cache and
					// its timestamp are overwritten only by a reply that parsed with a positive
					// result.
					if (!parseGameListJsonString(newJson))
						throw new JSONException("no game list");
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("game_list", newJson);
					editor.putLong("get_list_time", System.currentTimeMillis());
					editor.commit();
				} catch (Exception e) {
					// Any network or parse failure falls back to the stored copy, if there is one,
					// so an earlier list stays available offline.
					if (gameJson != null) {
						parseGameListJsonString(gameJson);
					}
				}
			} else {
				if (gameJson != null) {
					parseGameListJsonString(gameJson);
				}
			}

		}
	};

	/**
	 * Reads the whole stream line by line into one string, ends every line with a newline and
	 * always closes the stream; returns null if reading or closing fails.
	 */
	@SuppressWarnings("resource")
	private String convertStreamToString(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream), 8 * 1024);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * Posts an UPDATE_DOWN message only when result is positive, carrying desc, download_url and
	 * the app label. A missing field or any other exception drops the update silently, and the
	 * label stays empty if the package lookup fails.
	 */
	private void parseUpdateJsonString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			int update_result = json.getInt("result");
			if (update_result > 0) {
				String update_text = json.getString("desc");
				String download_url = json.getString("download_url");
				String title = "";
				try {
					title = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).applicationInfo
							.loadLabel(context.getPackageManager()).toString();
				} catch (PackageManager.NameNotFoundException e) {
				}
				// Dialogs cannot be shown from this worker thread, so the data is handed to
				// myHandler instead.
				Message message = new Message();
				message.what = UPDATE_DOWN;
				Bundle bundle = new Bundle();
				bundle.putString("desc", update_text);
				bundle.putString("download_url", download_url);
				bundle.putString("app_name", title);
				message.setData(bundle);
				myHandler.sendMessage(message);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when result is positive and a games array is present; the array is then
	 * published through parseGamesJson.
	 */
	private boolean parseGameListJsonString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			int result = json.getInt("result");
			if (result > 0) {
				JSONArray arrayGames = json.getJSONArray("games");
				parseGamesJson(arrayGames);
				return true;
			}
		} catch (JSONException e) {

		}
		return false;
	}

	private void parseGamesJson(JSONArray json) {
		List<Game> games = new ArrayList<Game>();
		try {
			// A JSONException on any entry stops the loop, and the list keeps only the games read
			// before it. For example, if entry 2 of 4 lacks a title, the list holds just entries 0
			// and 1.
			for (int i = 0; i < json.length(); i++) {
				JSONObject gameJson = json.getJSONObject(i);
				if (gameJson == null)
					continue;
				Game game = new Game();
				game.id = gameJson.getString("id");
				game.iconUrl = gameJson.getString("icon_url");
				game.title = gameJson.getString("title");
				game.gameDesc = gameJson.getString("desc");
				game.downloadUrl = gameJson.getString("download_url");
				games.add(game);
			}
		} catch (JSONException e) {

		}
		// Publishes the new list in a single assignment, so readers never see a list that is still
		// being filled.
		gameList = games;
	}

	/**
	 * Shows the parsed games in a dialog whose rows open the store page of the tapped game, with
	 * optional exit and cancel buttons. With no list available, it shows an exit confirmation when
	 * showExitBtn is set and a short failure toast otherwise.
	 */
	public static void showGameList(final Activity activity,
			boolean showExitBtn) {
		String dialogTit = "More Games";
		String quit = "Exit";
		String cancel = "Cancel";
		String isQuit = "Are you sure you want to exit?";
		String fail = "Failure to get list.";
		if (lang.equalsIgnoreCase("zh")) {
			dialogTit = "更多游戏";
			quit = "退出";
			cancel = "取消";
			isQuit = "您确定要退出程序吗？";
			fail = "获取列表失败";
		}
		// Read once so the adapter and the click handler index the same list, even if a worker
		// thread replaces gameList while the dialog is open.
		final List<Game> games = gameList;
		if (ifGetGameList && games != null) {
			GameAdapter adapter = new GameAdapter(activity, games);
			AlertDialog.Builder listBuilder = new AlertDialog.Builder(activity);
			listBuilder.setTitle(dialogTit).setAdapter(adapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri
									.parse("market://details?id="
											+ games.get(which).id);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							activity.startActivity(it);
						}
					});
			if (showExitBtn) {
				listBuilder.setPositiveButton(quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Ends the whole process, not just this activity.
								System.exit(0);
							}
						}).setNegativeButton(cancel, null);
			}
			listBuilder.show();
		} else {
			if (showExitBtn)
				new AlertDialog.Builder(activity)
						.setTitle(quit)
						.setMessage(isQuit)
						.setPositiveButton(quit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										System.exit(0);
									}
								}).setNegativeButton(cancel, null).show();
			else
				Toast.makeText(activity, fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Created together with the instance, so with no Looper given it delivers to the constructing
	 * thread's Looper; the manager has to be built on a thread with a Looper, normally the UI
	 * thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DOWN:
				String message = msg.getData().getString("desc");
				final String download_url = msg.getData().getString(
						"download_url");
				final String app_name = msg.getData().getString("app_name");
				new AlertDialog.Builder(activity)
						.setTitle("应用程序有新版本更新")
						.setMessage("最新版本：" + message)
						.setPositiveButton("立即更新",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Toast.makeText(context,
												"\"" + app_name + "\"开始下载",
												Toast.LENGTH_SHORT).show();
										// UpdateService does the download itself and receives the
										// app label and the download link as extras.
										Intent it = new Intent(context,
												UpdateService.class);
										it.putExtra("apponly_title", app_name);
										it.putExtra("apponly_link",
												download_url);
										context.startService(it);
									}
								})
						.setNegativeButton("以后再说", null)
						.show();
				// The time is stored here rather than on the worker thread, so the daily throttle
				// starts only once a dialog has actually been shown.
				SharedPreferences setting = context.getSharedPreferences(
						"AppONLY SDK", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putLong("update_time",
						System.currentTimeMillis());
				editor.commit();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Stores the earliest time, in epoch milliseconds, at which callRateDialog may show the rating
	 * prompt.
	 */
	private void setRateTime(long timer) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"AppONLY SDK", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("rateTimer", timer);
		editor.commit();
	}

	private long getRateTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"AppONLY SDK", Context.MODE_PRIVATE);
		long timer = sharedPreferences.getLong("rateTimer", -1);
		// On first use no due time exists, so one is set five minutes (300,000 ms) ahead and
		// saved, which delays the first prompt.
		if (timer < 0) {
			timer = System.currentTimeMillis() + 5 * 60 * 1000;
			setRateTime(timer);
		}
		return timer;
	}

	public void showRateDialog() {
		// Showing the prompt postpones the next one by three days (259,200,000 ms) whatever the
		// user chooses; the rate button then pushes it out to thirty days.
		setRateTime(System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3);
		String dialogTit = "Rate Me";
		String dialogText = "If you enjoy this game, would you mind taking a moment to rate it? It won't take more than a minute.\n"
				+ "Thanks for your support!";
		String strOk = "Rate It Now";
		String strCancel = "Remind Me Later";
		if (lang.equalsIgnoreCase("zh")) {
			dialogTit = "邀请评价";
			dialogText = "非常感谢您支持我们的游戏，我们邀请您在应用市场中给予评价，五星的评价可以鼓励我们坚持不懈的改进产品";
			strOk = "现在就评价";
			strCancel = "稍后再提示";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(dialogText)
				.setCancelable(false)
				.setTitle(dialogTit)
				.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The 1000L literal keeps this arithmetic in long, because thirty days
							// is 2,592,000,000 ms, above the int maximum of 2,147,483,647.
							setRateTime(System.currentTimeMillis() + 1000L * 60
									* 60 * 24 * 30 * 1);
							Uri uri = Uri.parse("market://details?id="
									+ activity.getPackageName());
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							activity.startActivity(it);
						} catch (Exception anfe) {
							// website url
							Intent intent = new Intent();
							// Reached when no app handles the market: scheme, for example when no
							// store is installed; the same page is then opened as a web URL.
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri
									.parse("https://market.android.com/details?id="
											+ activity.getPackageName());
							intent.setData(content_url);
							activity.startActivity(intent);
						}
					}
				})
				.setNegativeButton(strCancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the rating prompt only after the stored due time has passed, and swallows any
	 * exception from building the dialog so that callers are not interrupted.
	 */
	public void callRateDialog() {
		if (getRateTime() < System.currentTimeMillis()) {
			try {
				showRateDialog();
			} catch (Exception e) {
			}
		}
	}

}
