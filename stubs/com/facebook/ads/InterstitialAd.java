// Stand-in for the Audience Network SDK's interstitial (an ad service): loads for the placement it is given; show()
// starts AudienceNetworkActivity, which reports the display, impression, clicks and close to the ad's listener. The
// integration finds the listener by its type.
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class InterstitialAd implements Ad
{
	private final Context context;
	private final String placementId;
	private InterstitialAdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener adListener)
	{
		this.adListener = adListener;
	}

	@Override
	public void loadAd()
	{
		if (TextUtils.isEmpty(placementId))
		{
			if (adListener != null)
				adListener.onError(this, new AdError(1, "no placement id"));
			return;
		}
		loaded = true;
		if (adListener != null)
			adListener.onAdLoaded(this);
	}

	/** Starts the ad's activity; false when the ad hasn't loaded. */
	public boolean show()
	{
		if (!loaded)
			return false;
		AudienceNetworkActivity.pendingAd = this;
		context.startActivity(new Intent(context, AudienceNetworkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	@Override
	public String getPlacementId()
	{
		return placementId;
	}

	void displayed()
	{
		if (adListener != null)
		{
			adListener.onInterstitialDisplayed(this);
			adListener.onLoggingImpression(this);
		}
	}

	void clicked()
	{
		if (adListener != null)
			adListener.onAdClicked(this);
	}

	void dismissed()
	{
		if (adListener != null)
			adListener.onInterstitialDismissed(this);
	}
}
