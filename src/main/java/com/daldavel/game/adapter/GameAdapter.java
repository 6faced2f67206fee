/*
 * Supplies the game list's rows, each built new as an icon beside a title and a description. The
 * icon is read from a cache file named by the game's id. If that file is absent, a background
 * download fills it, and notifyDataSetChanged then makes the list call getView again, which now
 * finds the file.
 */
package com.daldavel.game.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.game.UpdateService;
import com.daldavel.game.obj.Game;
import com.daldavel.game.util.ApponlyUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Rows of the "More Games" dialog: the game's icon, its title and its description.
public class GameAdapter extends BaseAdapter {
	private Activity activity;
	private List<Game> games;
	private Set<String> loading = new HashSet<String>();

	public GameAdapter(Activity activity, List<Game> games) {
		this.activity = activity;
		this.games = games;
	}

	public int getCount() {
		return games.size();
	}

	public Object getItem(int position) {
		return games.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Game game = games.get(position);
		// 48 density-independent pixels. density stays 1.0 until ApponlyUtil.getDensity runs.
		int size = (int) (48 * ApponlyUtil.density);
		// convertView is not reused, so every call builds a new row.
		LinearLayout row = new LinearLayout(activity);
		row.setPadding(size / 6, size / 6, size / 6, size / 6);
		ImageView icon = new ImageView(activity);
		File file = new File(ApponlyUtil.iconCacheDir, game.id);
		if (file.exists())
			icon.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		else
			loadIcon(game.iconUrl, file);
		row.addView(icon, new LinearLayout.LayoutParams(size, size));
		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(size / 6, 0, 0, 0);
		TextView title = new TextView(activity);
		title.setText(game.title);
		title.setTextSize(18);
		texts.addView(title);
		TextView desc = new TextView(activity);
		desc.setText(game.gameDesc);
		texts.addView(desc);
		row.addView(texts);
		return row;
	}

	// fetches a missing icon once, off the main thread, then redraws the rows
	private void loadIcon(final String url, final File file) {
		// The set is keyed by URL and only grows, so each icon is requested at most once per
		// adapter, even after a failed download.
		if (!loading.add(url))
			return;
		new Thread(new Runnable() {
			public void run() {
				try {
					UpdateService.download(url, file);
				} catch (IOException e) {
					// On failure the rows are not refreshed and the icon stays blank.
					return;
				}
				// notifyDataSetChanged must run on the UI thread, hence the post back.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
