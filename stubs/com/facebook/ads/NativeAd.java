// Stand-in for the Audience Network SDK's native ad (an ad service): loads for the placement it is given and, once
// the game registers its view, reports the impression and the view's clicks to its listener. The integration finds
// the static map of registered views and the listener by their types.
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class NativeAd implements Ad
{
	private static WeakHashMap<View, WeakReference<NativeAd>> registeredViews = new WeakHashMap<View, WeakReference<NativeAd>>();

	private final Context context;
	private final String placementId;
	private AdListener adListener;
	private boolean loaded;

	public NativeAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	public void setAdListener(AdListener adListener)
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

	/** Shows the loaded ad in the game's view: logs the impression, and the view's clicks become ad clicks. */
	public void registerViewForInteraction(View view)
	{
		registeredViews.put(view, new WeakReference<NativeAd>(this));
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (adListener != null)
					adListener.onAdClicked(NativeAd.this);
			}
		});
		if (loaded && adListener != null)
			adListener.onLoggingImpression(this);
	}

	@Override
	public String getPlacementId()
	{
		return placementId;
	}
}
