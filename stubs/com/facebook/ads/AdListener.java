// Stand-in for the Audience Network SDK's ad listener (an ad service): the callbacks an ad makes to the game.
package com.facebook.ads;

public interface AdListener
{
	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);

	void onLoggingImpression(Ad ad);
}
