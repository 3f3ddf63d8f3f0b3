package com.dralatec.traceback.attribution;

import android.view.View;
import android.view.ViewGroup;

import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.ViewFilter;

import org.json.JSONObject;

/**
 * An ad view inside a window: tells the listener when a window holding a view of the ad's class is shown
 * and gone, until it is released.
 */
public final class ViewAd implements ViewListener {
    String sessionId;
    private JSONObject data;
    private ViewFilter filter;
    private IViewAdListener listener;

    ViewAd(String sessionId, JSONObject data, ViewFilter filter) {
        update(sessionId, data, filter);
        ViewTracker.getInstance().addListener(this);
    }

    final void update(String sessionId, JSONObject data, ViewFilter filter) {
        this.sessionId = sessionId;
        this.data = data;
        this.filter = filter;
    }

    final void updateSession(String sessionId) {
        this.sessionId = sessionId;
    }

    final void setListener(IViewAdListener listener) {
        this.listener = listener;
    }

    final void release() {
        ViewTracker.getInstance().removeListener(this);
        listener = null;
    }

    @Override
    public void onViewAdded(View view) {
        View adView = findAdView(view);
        if (listener != null && adView != null) {
            listener.onAdDisplayed(data, null, adView);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        View adView = findAdView(view);
        if (listener != null && adView != null) {
            listener.onAdClosed(data, null, adView);
        }
    }

    /** The view of the ad's class at or under the given view, or null. */
    private View findAdView(View view) {
        if (view.getClass().getName().equals(data.optString(WindowAd.KEY_VIEW_CLASS))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findAdView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
