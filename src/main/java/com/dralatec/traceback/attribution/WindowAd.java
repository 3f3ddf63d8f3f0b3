package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.IWindowViewAdListener;

import org.json.JSONObject;

/**
 * An ad shown in a window of its own: tells the listener when a window's view of the ad's class is shown
 * and gone.
 */
public final class WindowAd implements ViewListener {
    /** Key of the ad view's class name in the ad's data. */
    static final String KEY_VIEW_CLASS = "KEY_VIEW_CLASS";

    String sessionId;
    private JSONObject data;
    private IWindowViewAdListener listener;

    WindowAd(String sessionId, JSONObject data) {
        update(sessionId, data);
        ViewTracker.getInstance().addListener(this);
    }

    final void update(String sessionId, JSONObject data) {
        this.sessionId = sessionId;
        this.data = data;
    }

    final void updateSession(String sessionId) {
        this.sessionId = sessionId;
    }

    final void setListener(IWindowViewAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAdded(View view) {
        if (listener != null && view.getClass().getName().equals(data.optString(KEY_VIEW_CLASS))) {
            listener.onAdDisplayed(data, null, view);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        if (listener != null && view.getClass().getName().equals(data.optString(KEY_VIEW_CLASS))) {
            listener.onAdClosed(data, null, view);
        }
    }
}
