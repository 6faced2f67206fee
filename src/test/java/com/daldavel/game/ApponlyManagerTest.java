/*
 * Runs ApponlyManager, StartGameActivity and UpdateService against a local HTTP server, with the
 * URL templates redirected to it and the static game list cleared before each test. The server
 * records every requested path in asked, which the tests count to check once-a-day fetching. Work
 * happens on background threads, so the tests poll with await or sleep and run the main looper to
 * deliver results.
 */
package com.daldavel.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;

import com.daldavel.angryshooter2.StartGameActivity;
import com.daldavel.game.obj.Game;
import com.daldavel.game.util.ApponlyUtil;

import apponly.AppOnlyServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The AppONLY part against its stand-in on loopback.
@RunWith(RobolectricTestRunner.class)
public class ApponlyManagerTest {
	AppOnlyServer server;
	Activity activity;
	SharedPreferences prefs;
	String apk;

	@Before
	public void standIn() throws Exception {
		server = new AppOnlyServer(0);
		// The URL is built from server.port() rather than a fixed number.
		String url = "http://127.0.0.1:" + server.port();
		ApponlyUtil.urlUpdate = url + "/update?package=%s&version=%d&lang=%s&platform=%d";
		ApponlyUtil.urlGameList = url + "/games?package=%s&lang=%s&platform=%d";
		apk = url + "/files/angryshooter2.apk";
		clearList();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = activity.getSharedPreferences("AppONLY SDK", 0);
	}

	static void clearList() throws Exception {
		// gameList is a private static cache; without this reset, a list loaded in one test would
		// carry into the next.
		Field list = ApponlyManager.class.getDeclaredField("gameList");
		list.setAccessible(true);
		list.set(null, null);
	}

	@After
	public void stop() {
		server.server.stop(0);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 rounds of 50 ms, about five seconds. Each round runs queued main-thread
		// work, so callbacks posted by worker threads are delivered. The final assert fails the
		// test on timeout.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	int asked(String path) {
		return Collections.frequency(server.asked, path);
	}

	@Test
	public void newerVersionShowsTheUpdateDialogOncePerDayAndStartsTheDownload() throws Exception {
		Robolectric.buildActivity(StartGameActivity.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("3: New colours and a faster launcher."));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts UpdateService with the title and link taken from the server's
		// reply.
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("Angry Shooter 2", service.getStringExtra("apponly_title"));
		assertEquals(apk, service.getStringExtra("apponly_link"));

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(StartGameActivity.class).setup();
		// A sleep rather than await, since the expected outcome is that no second request is made.
		Thread.sleep(500);
		assertEquals(1, asked("/update"));

		// Clearing the preferences drops what recorded the earlier check, so the next launch asks
		// again.
		prefs.edit().clear().commit();
		// With the first catalogue entry's second field set to "2", the reply no longer leads to a
		// dialog.
		server.catalogue.get(0)[1] = "2";
		Robolectric.buildActivity(StartGameActivity.class).setup();
		await(() -> asked("/update") == 2);
		// A counted request doesn't mean the reply has been handled, so a short wait and a looper
		// run come before checking that no dialog appeared.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateServiceDownloadsTheApkAndStartsTheInstaller() throws Exception {
		Intent start = new Intent().putExtra("apponly_title", "Angry Shooter 2").putExtra("apponly_link", apk);
		ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, start).create();
		// startCommand runs onStartCommand with startId 1; await watches for the worker thread's
		// stopSelf.
		controller.startCommand(0, 1);
		await(() -> shadowOf(controller.get()).isStoppedBySelf());
		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNotEquals(0, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The saved file must match the served resource byte for byte.
		assertArrayEquals(AppOnlyServer.class.getResourceAsStream("angryshooter2.apk").readAllBytes(),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void moreGamesListsTheGamesWithIconsAndOpensTheMarket() throws Exception {
		new ApponlyManager(activity);
		// The constructor fetches the list in the background and stores it in preferences under
		// game_list, which is awaited.
		await(() -> prefs.getString("game_list", null) != null);
		ApponlyManager.showGameList(activity, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter games = dialog.getListView().getAdapter();
		assertEquals(2, games.getCount());
		assertEquals("Star Catcher", ((Game) games.getItem(0)).title);
		// With no view to reuse and no cached icon, getView starts the icon download, awaited as
		// the file appearing.
		games.getView(0, null, null);
		File icon = new File(ApponlyUtil.iconCacheDir, "com.daldavel.stars");
		await(icon::exists);
		// Clicking a row opens the store page for that game's id.
		shadowOf(dialog).clickOnItem(0);
		assertEquals("market://details?id=com.daldavel.stars",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void listIsFetchedOncePerDayAndTheCachedOneServesWhenTheServiceIsDown() throws Exception {
		new ApponlyManager(activity);
		await(() -> prefs.getString("game_list", null) != null);
		new ApponlyManager(activity);
		Thread.sleep(500);
		// A second manager on the same day makes no new request.
		assertEquals(1, asked("/games"));

		server.server.stop(0);
		// Zeroing get_list_time makes a fetch due again, and clearing the static list forces a
		// reload. With the server down, the list kept in preferences still fills the dialog.
		prefs.edit().putLong("get_list_time", 0).commit();
		clearList();
		new ApponlyManager(activity);
		Thread.sleep(1500);
		ApponlyManager.showGameList(activity, false);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void noListToastsFailure() throws Exception {
		server.server.stop(0);
		new ApponlyManager(activity);
		Thread.sleep(500);
		ApponlyManager.showGameList(activity, false);
		// With neither a cached list nor a server, showing the list gives this toast instead of a
		// dialog.
		assertEquals("Failure to get list.", ShadowToast.getTextOfLatestToast());
	}
}
