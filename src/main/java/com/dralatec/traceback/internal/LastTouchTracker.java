/*
 * Keeps one process-wide record of the most recent touch and attaches touch-catching overlays to
 * view groups as they appear. installOverlay registers a single ViewListener with ViewTracker.
 * Each added ViewGroup is narrowed by findContentRoot and passed to addOverlay, which builds a
 * TouchOverlayLayout, tags it with a marker id and attaches it through AddOverlayRunnable. The
 * overlay then reports touches back through setLastTouch and notifyTouch, and getLastTouch hands
 * the latest one to callers. The instance monitor guards lastTouch, listener and the overlays map.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.attribution.CharPermuter;
import com.dralatec.traceback.attribution.ViewFinder;
import com.dralatec.traceback.attribution.ViewListener;
import com.dralatec.traceback.attribution.ViewTracker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class LastTouchTracker {
    private static LastTouchTracker instance;
    private boolean loggingEnabled;
    private Set<Object> observers = new HashSet<>();
    /**
     * Weak keys let detached overlays be collected without explicit removal; the values are
     * placeholders. addOverlay writes to this map while holding the tracker's lock.
     */
    Map<RelativeLayout, Object> overlays = new WeakHashMap<>();
    private ViewListener listener;
    /**
     * getLastTouch returns this placeholder, with every argument -1, until the first touch is
     * recorded.
     */
    private ViewFinder lastTouch = new ViewFinder(-1, -1, -1, -1);

    private static long decodeKey = 73821770827704708L;

    private LastTouchTracker() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public static synchronized LastTouchTracker getInstance() {
        if (instance == null) {

            instance = new LastTouchTracker();

        }

        return instance;
    }

    public synchronized void installOverlay() {
        // The null check makes repeated calls register only one listener.
        if (listener == null) {
            final LastTouchTracker tracker = this;
            listener =
                    new ViewListener() {
                        @Override
                        public void onViewAdded(final View view) {
                            // Only a ViewGroup can host the overlay; other views are ignored.
                            if (view instanceof ViewGroup) {
                                ViewGroup group = (ViewGroup) view;

                                // For an Activity context the target moves toward the activity's
                                // content view. For any other context the added group itself is
                                // used.
                                if (group.getContext() instanceof Activity) {
                                    group = findContentRoot(group,
                                            (ViewGroup) ((Activity) group.getContext())
                                                    .findViewById(android.R.id.content));
                                }

                                // Each group gets its own layout listener bound to that group.
                                addOverlay(tracker, group, createLayoutChangeListener(tracker, group));
                            }
                        }

                        @Override
                        public void onViewRemoved(View view) {
                        }
                    };

            ViewTracker.getInstance().addListener(listener);
        }
    }

    public synchronized ViewFinder getLastTouch() {
        return lastTouch;
    }

    synchronized void setLastTouch(ViewFinder lastTouch) {
        this.lastTouch = lastTouch;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    synchronized void notifyTouch(ViewFinder touch) {
        if (loggingEnabled) {
            // Only when logging is enabled, emits a debug line that includes the touch's x and y.
            LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern() + touch.getX() + decodeString("").intern() + touch.getY() + decodeString("").intern());
        }

        // Observers are iterated but not notified
        for (Object observer : observers) {
        }
    }

    /**
     * Returns true only if the group has at least one child and every child is a TextView. Button
     * and EditText count too, since they extend TextView. For example, two TextViews give true,
     * and a TextView beside an ImageView gives false. An empty group, or any throwable (which is
     * logged), gives false.
     */
    private static boolean hasOnlyTextChildren(ViewGroup group) {
        try {
            if (group.getChildCount() == 0) {
                return false;
            } else {
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (!(group.getChildAt(i) instanceof TextView)) {
                        // Found a non-text child
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable ignored) {
            LogUtils.LogError(decodeString("").intern(), decodeString("").intern());
        }
        return false;
    }

    // Walks up from the content view toward the root and picks the view to attach the overlay to
    static ViewGroup findContentRoot(ViewGroup group, ViewGroup contentRoot) {
        // With no content view found, the added group is used unchanged.
        if (contentRoot == null) {
            return group;
        }

        // lowestContentRoot trails one level below current as the walk climbs. For
        // group→A→B→content, the walk stops at A, whose parent is group, and returns B.
        ViewGroup lowestContentRoot = contentRoot;
        ViewGroup current = contentRoot;
        while (current != null) {
            ViewParent contentParent = current.getParent();
            if (contentParent == group) {
                // If content's own parent is group, both variables are still content, so content
                // is returned.
                if (lowestContentRoot != current) {
                    return lowestContentRoot;
                }
                break;
            }

            // A parent that is not a ViewGroup means the top of the hierarchy was reached without
            // meeting group; the highest ViewGroup found is returned.
            if (!(contentParent instanceof ViewGroup)) {
                break;
            }

            lowestContentRoot = current;
            current = (ViewGroup) contentParent;
        }
        return current;
    }

    static View.OnLayoutChangeListener createLayoutChangeListener(LastTouchTracker tracker, ViewGroup group) {
        return new OverlayLayoutChangeListener(tracker, group);
    }

    static void addOverlay(LastTouchTracker tracker, ViewGroup group, View.OnLayoutChangeListener layoutChangeListener) {
        // 160766228 is the id that marks an already attached overlay
        if (group != null && group.findViewById(160766228) == null && !hasOnlyTextChildren(group)) {
            // The condition above skips a null group, any group already holding a view with the
            // marker id anywhere beneath it, and groups with only text children.
            TouchOverlayLayout overlay = new TouchOverlayLayout(tracker, group.getContext());

            synchronized (tracker) {
                tracker.overlays.put(overlay, new Object());
            }

            // The id is set before attaching, so later layout passes find it and do not add a
            // second overlay.
            overlay.setId(160766228);

            Runnable addRunnable = new AddOverlayRunnable(tracker, group, overlay, layoutChangeListener);

            // First try runs on the calling thread. Any Exception, such as one thrown when the
            // hierarchy is touched from a thread that does not own it, leads to a retry posted to
            // the main looper. The overlay stays in the map either way.
            try {
                addRunnable.run();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new MainThreadRunnable(tracker, addRunnable));
            }
        }
    }

    /**
     * Permutes the characters with CharPermuter under decodeKey. Each character from index 4
     * onward is then XORed with one of the first four (i % 4) and with (i - 4) * decodeKey
     * narrowed to a char. Those first four characters are dropped from the result, so the permuted
     * input needs at least four.
     */
    private static String decodeString(final String string) {
        final char[] chars = string == null ? null : string.toCharArray();

        char[] decodedChars = CharPermuter.permute(decodeKey, chars);

        for (int i = 4; i < decodedChars.length; i++) {
            decodedChars[i] ^= decodedChars[i % 4];
            decodedChars[i] ^= ((i - 4) * decodeKey);

        }

        return new String(decodedChars, 4, decodedChars.length - 4);
    }

}
