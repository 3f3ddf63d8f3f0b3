// Stand-in for the Audience Network SDK's ad activity (an ad service): shows the interstitial that started it,
// whose listener hears the display, the clicks on the activity's content and the close.
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AudienceNetworkActivity extends Activity
{
	/** What the activity shows. */
	public enum Type
	{
		BROWSER,
		REWARDED_VIDEO
	}

	static InterstitialAd pendingAd;

	private InterstitialAd ad;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ad = pendingAd;
		pendingAd = null;
		View content = new View(this);
		content.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ad != null)
					ad.clicked();
			}
		});
		setContentView(content);
		if (ad != null)
			ad.displayed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (ad != null)
			ad.dismissed();
	}
}
