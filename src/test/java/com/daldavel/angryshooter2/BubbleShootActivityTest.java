/*
 * Robolectric tests that open the game activity, swap in an empty grid, place bubbles by hand,
 * then fire real shots and let the main looper run the 40 ms frame loop. Sounds are checked
 * through the shadow of SoundManager's private SoundPool, reached by reflection. Static options
 * are reset first because they persist between activities in one process.
 */
package com.daldavel.angryshooter2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

// The game, opened as the start button opens it; boards are set up in the view, then played for real.
@RunWith(RobolectricTestRunner.class)
public class BubbleShootActivityTest {
	ActivityController<BubbleShootActivity> controller;
	BubbleShootActivity activity;
	GameView game;
	ShadowSoundPool sounds;

	@Before
	public void open() throws Exception {
		BubbleShootActivity.soundOn = true;
		BubbleShootActivity.pointToShoot = BubbleShootActivity.rushMe = false;
		controller = Robolectric.buildActivity(BubbleShootActivity.class).setup();
		activity = controller.get();
		game = activity.findViewById(R.id.game);
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		sounds = shadowOf((SoundPool) pool.get(game.soundManager));
		// Replaced after setup, since setup already ran newGame with 38 random bubbles.
		game.grid = new int[GameView.ROWS][GameView.COLS];
	}

	// aims at a board point, fires, and lets the frame loop run the flight
	void shoot(int color, float x, float y) {
		// Setting current chooses the shot's colour; fire then moves next into current.
		game.current = color;
		game.aim(x, y);
		game.fire();
		// Four seconds is 100 ticks, far more than any flight needs at 16 units a tick.
		idle(4);
	}

	void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	boolean played(int sound) {
		return sounds.wasResourcePlayed(sound);
	}

	int count() {
		int n = 0;
		for (int[] row : game.grid)
			for (int v : row)
				n += v == 0 ? 0 : 1;
		return n;
	}

	@Test
	public void shotPopsItsGroupAndDropsWhatHungFromIt() {
		game.grid[0] = new int[] { 1, 1, 2, 2, 2, 2, 2, 2 };
		game.grid[1][0] = 3;
		game.grid[2][0] = 4;
		game.next = 5;
		// From (128, 352) toward (64, 52) the shot touches row 0, column 1 and lands in row 1,
		// column 1. With the two 1s that makes three, which pop. The 3 and 4 below, joined to row
		// 0 only through them, then drop, leaving the six 2s.
		shoot(1, 64, 52);
		assertEquals(6, count());
		assertTrue(played(R.raw.launch));
		assertTrue(played(R.raw.destroy_group));
		assertEquals(2, game.current);
		assertEquals(2, game.next);
	}

	@Test
	public void shotBouncesOffTheWallAndSticksWithoutPopping() {
		game.grid[0][7] = 2;
		// The shot travels almost flat to the left wall and rebounds. Wherever it lands, no other
		// bubble of colour 3 is there, so only the 2 and the shot remain.
		shoot(3, 0, 300);
		assertTrue(played(R.raw.rebound));
		assertTrue(played(R.raw.stick));
		assertFalse(played(R.raw.destroy_group));
		assertEquals(2, count());
	}

	@Test
	public void compressorComesDownEveryEighthShot() {
		game.grid[0][0] = 2;
		// With seven shots already counted, this landing is the eighth and lowers the compressor.
		game.shots = 7;
		shoot(3, 240, 24);
		assertEquals(1, game.compressor);
		assertTrue(played(R.raw.newroot_solo));
	}

	@Test
	public void emptyBoardWins() {
		game.grid[0][0] = game.grid[0][1] = 1;
		// Two 1s plus the shot make three. Popping them empties the board, so stick sets WON
		// before anything else.
		shoot(1, 64, 52);
		assertEquals(GameView.WON, game.state);
		assertTrue(played(R.raw.applause));
	}

	@Test
	public void bubbleBelowTheLauncherLineLosesAndATouchStartsANewGame() {
		// A column through row 10. A shot straight up stops against it and lands in row 11, at y =
		// 332, which is below LOSE_Y = 320.
		for (int r = 0; r <= 10; r++)
			game.grid[r][3] = 2 + r % 2;
		shoot(4, 128, 0);
		assertEquals(4, game.grid[11][3]);
		assertEquals(GameView.LOST, game.state);
		assertTrue(played(R.raw.lose));
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertEquals(GameView.PLAYING, game.state);
		// newGame's 38 bubbles: five rows of 8, less one each for the two odd rows.
		assertEquals(5 * 8 - 2, count());
		assertFalse(game.flying);
	}

	String menuTitle(int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).getTitle().toString();
	}

	void touch(int action, float x, float y) {
		// Board coordinates are scaled into view pixels, which onTouchEvent divides back out.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * game.sx, y * game.sy, 0));
	}

	@Test
	public void menuTurnsSoundOffAndStartsANewGameAndShowsAbout() {
		assertEquals(activity.getString(R.string.menu_sound_off), menuTitle(2));
		// Turning sound off flips the item's title; the following shot is then checked to play
		// neither launch nor stick.
		shadowOf(activity).clickMenuItem(2);
		assertEquals(activity.getString(R.string.menu_sound_on), menuTitle(2));
		game.grid[0][0] = 1;
		shoot(2, 128, 0);
		assertEquals(2, count());
		assertFalse(played(R.raw.launch) || played(R.raw.stick));

		shadowOf(activity).clickMenuItem(1);
		assertEquals(38, count());
		shadowOf(activity).clickMenuItem(5);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.1", shadowOf(about).getMessage().toString());
	}

	@Test
	public void touchAimsThenShootsOrShootsAtOnceAtThePoint() {
		game.grid[0][0] = 1;
		touch(MotionEvent.ACTION_DOWN, 0, 200);
		touch(MotionEvent.ACTION_MOVE, 256, 200);
		assertFalse(game.flying);
		touch(MotionEvent.ACTION_UP, 256, 200);
		assertTrue(game.flying);
		idle(4);

		shadowOf(activity).clickMenuItem(3);
		touch(MotionEvent.ACTION_DOWN, 0, 200);
		// With option 3 toggled, the press alone fires, aimed left toward x = 0.
		assertTrue(game.flying);
		assertTrue(game.aimX < 0);
	}

	@Test
	public void rushMeHurriesThenFiresByItself() {
		game.grid[0][0] = 1;
		// Thirteen seconds with rush off play nothing, since idle ticks are only counted while
		// rush is on.
		idle(13);
		assertFalse(played(R.raw.hurry) || played(R.raw.launch));
		shadowOf(activity).clickMenuItem(4);
		// Nine seconds, 225 ticks, passes the 200-tick hurry but not the 300-tick auto-fire; four
		// more seconds pass that too.
		idle(9);
		assertTrue(game.hurry);
		assertTrue(played(R.raw.hurry));
		assertFalse(played(R.raw.launch));
		idle(4);
		assertTrue(played(R.raw.launch));
		assertFalse(game.hurry);
	}

	@Test
	public void closingStopsTheFrameLoopBeforeReleasingTheSounds() {
		BubbleShootActivity.rushMe = true;
		// With rush on, any tick would raise idleTicks, so its staying 0 shows no tick ran after
		// destroy.
		controller.destroy();
		idle(13);
		assertFalse(game.running);
		assertEquals(0, game.idleTicks);
	}
}
