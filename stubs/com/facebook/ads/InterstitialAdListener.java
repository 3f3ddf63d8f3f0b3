// Stand-in for the Audience Network SDK's interstitial listener (an ad service): an ad listener told when the
// interstitial shows and closes.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener
{
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
