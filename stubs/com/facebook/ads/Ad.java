// Stand-in for the Audience Network SDK's ad (an ad service): what every ad kind offers the game and the integration.
package com.facebook.ads;

public interface Ad
{
	/** Loads the ad; the ad's listener hears whether it loaded. */
	void loadAd();

	String getPlacementId();
}
