// Stand-in for the AdMogo ad SDK, which is not served by any registry. It holds only the one
// member the app calls; no ads are fetched or shown.
package com.admogo;

public class AdMogoManager {

	/** Counts the calls, so that a caller can see the ad SDK was told to clear. */
	public static int clearCount;

	/** Frees the ad SDK's state; the stand-in has none beyond the count. */
	public static void clear() {
		clearCount++;
	}
}
