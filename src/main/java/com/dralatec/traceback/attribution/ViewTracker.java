/*
 * Maps each resumed activity to its window's decor view and tells listeners when such a view
 * appears, or when its activity is destroyed. The single instance subscribes to ActivityTracker
 * once, when first created. A listener added later is told at once about every view already known,
 * while still inside the lock. Activity events call listeners outside the lock, on a copy of the
 * set, so a listener may add or remove listeners during a callback.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tells its listeners about the windows' views of the activities that come and go.
 */
public final class ViewTracker extends ActivityCallbacks {
    private static ViewTracker instance;

    private Set<ViewListener> listeners = new HashSet<ViewListener>();
    /**
     * Weak keys let an activity that is collected without a destroy event drop out of the map.
     */
    private Map<Activity, View> views = new WeakHashMap<Activity, View>();

    private ViewTracker() {
    }

    public static synchronized ViewTracker getInstance() {
        if (instance == null) {
            instance = new ViewTracker();
            ActivityTracker.getInstance().addListener(instance);
        }
        return instance;
    }

    public synchronized void addListener(ViewListener listener) {
        listeners.add(listener);
        for (View view : views.values()) {
            listener.onViewAdded(view);
        }
    }

    public synchronized void removeListener(ViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        View view = activity.getWindow().getDecorView();
        List<ViewListener> current;
        synchronized (this) {
            // A resume with the same decor view is ignored, so listeners get onViewAdded once per
            // view rather than once per resume. A new decor view replaces the old one without an
            // onViewRemoved for the old view.
            if (views.get(activity) == view) {
                return;
            }
            views.put(activity, view);
            current = new ArrayList<ViewListener>(listeners);
        }
        for (ViewListener listener : current) {
            listener.onViewAdded(view);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        View view;
        List<ViewListener> current;
        synchronized (this) {
            // Only activities that were resumed have an entry; destroying one that never resumed
            // tells no listener.
            view = views.remove(activity);
            current = new ArrayList<ViewListener>(listeners);
        }
        if (view != null) {
            for (ViewListener listener : current) {
                listener.onViewRemoved(view);
            }
        }
    }
}
