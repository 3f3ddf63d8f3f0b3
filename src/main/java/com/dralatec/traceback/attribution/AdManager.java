/*
 * Keeps three registries of ads, for activities, windows and views, each keyed by a string built
 * from the ad's JSON data. Every change to them is posted to the UI thread through
 * MainThread.runOnUiThread. Adding an ad whose key already exists updates that instance in place
 * with the current session id and then replaces its listener. refreshAds takes a new session id
 * from the config and pushes it to every registered ad. Clearing copies the values before emptying
 * a map, then detaches each ad from its tracker or releases it.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AdManager {

    /**
     * Private and used only inside UI-thread runnables, as is windowAds, so all access to both
     * maps happens on that thread.
     */
    private Map<String, ActivityAd> activityAds = new HashMap<String, ActivityAd>();
    private Map<String, WindowAd> windowAds = new HashMap<String, WindowAd>();
    Map<String, ViewAd> viewAds = new HashMap<String, ViewAd>();

    /**
     * Session id given to each new or updated ad; refreshAds replaces it from the config.
     */
    String sessionId;

    public AdManager() {
    }

    /**
     * The config is read inside the runnable, so the session id is the one it holds when the UI
     * thread runs the task, not at call time.
     */
    public final void refreshAds(final ConnectorConfig config) {
    	final AdManager manager = this;
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                manager.sessionId = config.getSessionId();
                for (ActivityAd ad : manager.activityAds.values()) {
                    ad.updateSession(manager.sessionId);
                }
                for (WindowAd ad : manager.windowAds.values()) {
                    ad.updateSession(manager.sessionId);
                }
                for (ViewAd ad : manager.viewAds.values()) {
                    ad.updateSession(manager.sessionId);
                }
            }
        });
    }

    /**
     * Listener and callbacks are set on every call, even for an existing ad, so the latest call's
     * pair wins.
     */
    public final void addActivityAd(final JSONObject data, final IActivityAdListener listener,
                              final ActivityCallbacks callbacks) {
        final AdManager manager = this;
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                String key = buildKey(data);
                ActivityAd ad = manager.activityAds.get(key);
                if (ad == null) {
                    ad = new ActivityAd(manager.sessionId, data);
                    manager.activityAds.put(key, ad);
                } else {
                    ad.update(manager.sessionId, data);
                }

                ad.setListener(listener);
                ad.setCallbacks(callbacks);
            }
        });
    }

    /**
     * The map is emptied before any ad is removed from ActivityTracker's listeners, working from a
     * copied list.
     */
    public final void clearActivityAds() {
    	final AdManager manager = this;
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<ActivityAd> tempAds = new ArrayList<ActivityAd>(manager.activityAds.values());
                manager.activityAds.clear();
                for (ActivityAd ad : tempAds) {
                    ActivityTracker.getInstance().removeListener(ad);
                }
            }
        });
    }

    /**
     * Same add-or-update flow as addActivityAd, but for window ads, which take only a listener.
     */
    public final void addWindowAd(final JSONObject data,
                            final IWindowViewAdListener listener) {
    	final AdManager manager = this;
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                String key = buildKey(data);
                WindowAd ad = manager.windowAds.get(key);
                if (ad == null) {
                    ad = new WindowAd(manager.sessionId, data);
                    manager.windowAds.put(key, ad);
                } else {
                    ad.update(manager.sessionId, data);
                }

                ad.setListener(listener);
            }
        });
    }

    /**
     * Window ads are detached from ViewTracker rather than ActivityTracker.
     */
    public final void clearWindowAds() {
    	final AdManager manager = this;
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<WindowAd> tempAds = new ArrayList<WindowAd>(manager.windowAds.values());
                manager.windowAds.clear();
                for (WindowAd ad : tempAds) {
                    ViewTracker.getInstance().removeListener(ad);
                }
            }
        });
    }

    /**
     * Shares viewAds and its keys with addViewAd, so a filtered and an unfiltered ad with equal
     * data map to one ViewAd, and the latest call's filter is passed on.
     */
    public final void addFilteredViewAd(final JSONObject data, final IViewAdListener listener,
                                  final ViewFilter filter) {
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                String key = buildKey(data);
                ViewAd ad = viewAds.get(key);
                if (ad == null) {
                    ad = new ViewAd(sessionId, data, filter);
                    viewAds.put(key, ad);
                } else {
                    ad.update(sessionId, data, filter);
                }

                ad.setListener(listener);
            }
        });
    }

    /**
     * Unlike the other clear methods, view ads are released directly instead of being removed from
     * a tracker.
     */
    public final void clearViewAds() {
    	final AdManager manager = this;
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<ViewAd> tempAds = new ArrayList<ViewAd>(manager.viewAds.values());
                manager.viewAds.clear();
                for (ViewAd ad : tempAds) {
                    ad.release();
                }
            }
        });
    }

    /**
     * Same as addFilteredViewAd, with a null filter passed to both the constructor and update.
     */
    public final void addViewAd(final JSONObject data, final IViewAdListener listener) {
        MainThread.runOnUiThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                String key = buildKey(data);
                ViewAd ad = viewAds.get(key);
                if (ad == null) {
                    ad = new ViewAd(sessionId, data, null);
                    viewAds.put(key, ad);
                } else {
                    ad.update(sessionId, data, null);
                }

                ad.setListener(listener);
            }
        });
    }

    /*
     * builds a lookup key by joining several fields of the ad data
     */
    static String buildKey (JSONObject data) {
    	// Joins four optString values with a second decoded string after the first; optString
    	// gives an empty string for a missing field, so an absent field adds nothing.
    	return data.optString(decodeString("").intern())+
    			decodeString("").intern()+
    			data.optString(decodeString("").intern())+
                data.optString(decodeString("").intern())+
                data.optString(decodeString("").intern());
    }

    /**
     * Four key parts passed to StringCipher.decrypt in the order D, C, A, B.
     */
    private static char keyC = 0x93E2;
    private static char keyD = 0xED49;
    private static char keyA = 0xe9dd;
    private static char keyB = 0xdab3;

    // decodes two chars at a time; the first decoded char holds the length of the result
    static String decodeString (String encoded) {
        // On null input the array is null and the next line throws a NullPointerException.
        char[] string = encoded != null ? encoded.toCharArray() : null;

        char[] res = new char[string.length];

        char [] encField = new char[2];
        // Reads the input in pairs, so the encoded length must be even or string[i + 1] goes past
        // the end.
        for (int i = 0; i < string.length; i +=2) {
            encField[0] = string[i];
            encField[1] = string[i + 1];

            // decrypt changes the two-char buffer in place, which is why encField is reused and
            // copied out after each call.
            StringCipher.decrypt(encField, keyD, keyC, keyA, keyB);

            res[i ] = encField[0];
            res[i + 1] = encField[1];
            
        }
        // Index 0 holds the length, so the text starts at 1, and decoded chars past that length,
        // such as padding that fills the last pair, are dropped.
        return new String(res, 1, res[0]);
    }
}
