// Stand-in for the Audience Network SDK's banner view (an ad service): loads for the placement it is given into a
// WebView child, reports the impression, and the WebView's clicks become ad clicks. The integration finds the listener
// by its type.
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad
{
	private final String placementId;
	private AdListener adListener;

	public AdView(Context context, String placementId)
	{
		super(context);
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
		WebView webView = new WebView(getContext());
		webView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (adListener != null)
					adListener.onAdClicked(AdView.this);
			}
		});
		removeAllViews();
		addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (adListener != null)
		{
			adListener.onAdLoaded(this);
			adListener.onLoggingImpression(this);
		}
	}

	@Override
	public String getPlacementId()
	{
		return placementId;
	}
}
