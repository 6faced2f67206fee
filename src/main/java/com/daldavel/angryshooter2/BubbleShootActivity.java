/*
 * Hosts the game view, gives it a SoundManager, and ties its frame loop to the activity lifecycle:
 * onResume starts the loop, and onPause and onDestroy stop it. The options are static flags that
 * GameView reads directly on each tick and touch. A toggle therefore takes effect on the next
 * frame and outlives a re-created activity in the same process.
 */
package com.daldavel.angryshooter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

//The game screen: the game view, its options menu and its sounds.
public class BubbleShootActivity extends Activity {

	// options kept for the whole process; the menu shows the choice not in force
	static boolean soundOn = true;
	static boolean pointToShoot = false;
	static boolean rushMe = false;

	private SoundManager soundManager;
	private GameView gameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		soundManager = new SoundManager(this);
		gameView = findViewById(R.id.game);
		// The view plays sounds only through this field, so it is set here, before onResume starts
		// ticks that can play them.
		gameView.soundManager = soundManager;
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.start();
	}

	@Override
	protected void onPause() {
		gameView.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// the frame loop must stop before the sounds are released
		gameView.stop();
		soundManager.cleanUp();
		super.onDestroy();
	}

	public static boolean getSoundOn() {
		return soundOn;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so every toggle's title follows its current
		// flag. Item ids 1 to 5 are the cases handled in onOptionsItemSelected.
		menu.clear();
		menu.add(0, 1, 0, R.string.menu_new_game);
		menu.add(0, 2, 0, soundOn ? R.string.menu_sound_off : R.string.menu_sound_on);
		menu.add(0, 3, 0, pointToShoot ? R.string.menu_touchscreen_aim_then_shoot
				: R.string.menu_touchscreen_point_to_shoot);
		menu.add(0, 4, 0, rushMe ? R.string.menu_dont_rush_me : R.string.menu_rush_me);
		menu.add(0, 5, 0, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			gameView.newGame();
			break;
		case 2:
			soundOn = !soundOn;
			break;
		case 3:
			pointToShoot = !pointToShoot;
			break;
		case 4:
			rushMe = !rushMe;
			// Resetting the count starts a full countdown. Otherwise turning rush off and on again
			// would resume a partly counted wait.
			gameView.idleTicks = 0;
			break;
		case 5:
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage("Version " + version).setPositiveButton(android.R.string.ok, null).show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
