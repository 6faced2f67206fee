/*
 * Plain data for one listed game, filled elsewhere and read by the adapter.
 */
package com.daldavel.game.obj;

// One entry of the AppONLY "More Games" list.
public class Game {
	public String id;
	public String iconUrl;
	public String title;
	public String gameDesc;
	public String downloadUrl;
}
