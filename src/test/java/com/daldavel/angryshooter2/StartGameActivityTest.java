/*
 * Robolectric tests of the start screen. Each builds the activity with the update and game-list
 * URL templates pointed at loopback and the static isShowLogo flag set by reflection. It then
 * clicks the screen's buttons and checks the intents and dialogs that result. The logo test runs
 * the lifecycle steps one by one so the animation can be checked before and after the main looper
 * runs.
 */
package com.daldavel.angryshooter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.admogo.AdMogoManager;
import com.daldavel.game.util.ApponlyUtil;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The start screen, built as Android builds the launcher activity.
@RunWith(RobolectricTestRunner.class)
public class StartGameActivityTest {

	static StartGameActivity launch(boolean showLogo) throws Exception {
		return build(showLogo).setup().get();
	}

	static ActivityController<StartGameActivity> build(boolean showLogo) throws Exception {
		// Both templates are replaced before the activity is built, as it reads them during setup.
		ApponlyUtil.urlUpdate = ApponlyUtil.urlGameList = "http://127.0.0.1:9/%s";
		Field logo = StartGameActivity.class.getDeclaredField("isShowLogo");
		logo.setAccessible(true);
		// isShowLogo is static, hence the null target; whatever it holds carries over to later
		// activities in the process.
		logo.setBoolean(null, showLogo);
		return Robolectric.buildActivity(StartGameActivity.class);
	}

	@Test
	public void logoPlaysOnceThenTitleTagAndTextComeIn() throws Exception {
		// Only create runs at first, so the logo layout and its animation are checked before start
		// and resume.
		ActivityController<StartGameActivity> controller = build(true).create();
		StartGameActivity activity = controller.get();
		View logoLayout = activity.findViewById(R.id.logo_show_layout);
		assertEquals(View.VISIBLE, logoLayout.getVisibility());
		assertNotNull(activity.findViewById(R.id.logo).getAnimation());
		controller.start().resume().visible();
		// Six seconds of main-looper time let the logo animation finish and the title text's
		// animation run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, logoLayout.getVisibility());
		assertTrue(activity.findViewById(R.id.t_text).getAnimation().hasEnded());

		// a tap skips the logo; a later launch in the process shows none
		activity = launch(true);
		activity.findViewById(R.id.logo_show_layout).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.logo_show_layout).getVisibility());
		assertNotNull(activity.findViewById(R.id.title).getAnimation());
		activity = Robolectric.buildActivity(StartGameActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.logo_show_layout).getVisibility());
	}

	@Test
	public void startButtonOpensTheGame() throws Exception {
		StartGameActivity activity = launch(false);
		activity.findViewById(R.id.start_btn).performClick();
		// The next started activity is matched to the game screen by class name.
		assertEquals(BubbleShootActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpButtonShowsHowToPlay() throws Exception {
		StartGameActivity activity = launch(false);
		activity.findViewById(R.id.help_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.help_msg), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.help_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void shareButtonOpensAChooser() throws Exception {
		StartGameActivity activity = launch(false);
		activity.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share intent comes wrapped in a chooser, with the SEND intent as its EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.share_msg), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backKeyClearsTheAdsAndFinishes() throws Exception {
		StartGameActivity activity = launch(false);
		// clearCount is read before the key press, so the check holds however many clears earlier
		// tests made.
		int cleared = AdMogoManager.clearCount;
		// Down and up are both dispatched, as a real key press would be.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(cleared + 1, AdMogoManager.clearCount);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratePromptComesWhenDueAndRateItNowWaitsThirtyDays() throws Exception {
		StartGameActivity activity = launch(false);
		SharedPreferences prefs = activity.getSharedPreferences("AppONLY SDK", 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The first launch, with no stored timer, shows no dialog. Putting rateTimer just in the
		// past makes the prompt due on the next launch.
		prefs.edit().putLong("rateTimer", System.currentTimeMillis() - 1).commit();
		activity = launch(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Me", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.daldavel.angryshooter2",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// This is integer division by a day in milliseconds. A timer set thirty days ahead and
		// read a few milliseconds later is just under 30 days away, so it truncates to 29.
		long days = (prefs.getLong("rateTimer", 0) - System.currentTimeMillis()) / 86400000;
		assertEquals(29, days);
	}
}
