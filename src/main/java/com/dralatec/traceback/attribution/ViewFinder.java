/*
 * Searches Android view trees for views of a given class, with an optional id filter and an
 * optional class-name prefix. The entry points choose a root (a view with a given id, the topmost
 * ancestor of the activity content view, or a given view) and pass it to collectViews.
 * collectViews recurses through children and uses matchesView on each one. Matches are added to a
 * list the caller supplies. Apart from the search, instances hold immutable coordinates and two
 * timestamps.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewFinder {

    private long time;

    private long elapsedRealtime;

    private int x;

    private int y;

    public ViewFinder() {}

    /** Finds all views of the given class under the activity's content view **/
    public static <E extends View> void findViews(Activity activity, Class<E> klazz, boolean findFirst,
                                                  List<Integer> filter, List<E> result) {
        // An id of -1 skips the id lookup, so the search starts from the content view's root.
        findViewsInActivity(activity, klazz, -1, null, false, findFirst, filter, result);
    }

    public static <E extends View> void findViewsInActivity(Activity activity, Class<E> klazz,
                                                            int topViewID, String packageName,
                                                            boolean stopOnFirst, boolean findFirst,
                                                            List<Integer> filter,
                                                            List<E> result) {
        View topView = null;

        /** First try to use supplied parent id **/
        if (topViewID != -1) {
            topView = activity.findViewById(topViewID);
            // Only the class is checked for the id view itself; filter and packageName are not
            // applied to it. A missing id gives null, which fails isInstance and makes
            // collectViews do nothing.
            if (klazz.isInstance(topView)) {
                result.add((E) topView);

                if (stopOnFirst) return;
            }
            collectViews(topView, klazz, packageName, stopOnFirst, findFirst, filter, result);
            // Any entries already in result, including ones the caller put there, stop the
            // fallback to the content root.
            if (result.size() > 0) return;

        }
        topView = activity.findViewById(android.R.id.content);
        if (topView != null) {
            findViewsFromRoot(topView, klazz, packageName, stopOnFirst, findFirst, filter, result);
        }
    }

    private static <E extends View> void findViewsFromRoot(View root, Class<E> klazz,
                                                           String packageName, boolean stopOnFirst, boolean findFirst,
                                                           List<Integer> filter, List<E> result) {
        // Climbs to the highest ViewGroup ancestor, so the search covers the whole window tree and
        // not only the content view.
        while (true) {
            if (root.getParent() == null) break;
            if (!(root.getParent() instanceof ViewGroup)) break;
            root = (ViewGroup) root.getParent();
        }

        /** Finding views recursively starting from top view. **/
        collectViews(root, klazz, packageName, stopOnFirst, findFirst, filter, result);
    }

    public static <E extends View> void findViewsInView(View view, Class<E> klazz,
                                                        boolean stopOnFirst, boolean findFirst,
                                                        List<Integer> filter, List<E> result) {
        collectViews(view, klazz, null, stopOnFirst, findFirst, filter, result);
    }

    public static <E extends View> void collectViews(View parent, Class<E> klazz,
                                                     String packageName, boolean stopOnFirst, boolean findFirst,
                                                     List<Integer> filter,
                                                     List<E> result) {
        // Only descendants are tested, never parent itself. A parent that is not a ViewGroup adds
        // nothing.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                if (matchesView(v, klazz, packageName, filter)) {
                    result.add((E) v);
                    // This return leaves only the current level. The check after each recursive
                    // call makes the outer levels return as well.
                    if (stopOnFirst) return;
                    // With findFirst false, the children of a matching view are not searched; with
                    // findFirst true, they are.
                    if (findFirst) {
                        collectViews(v, klazz, packageName, stopOnFirst, findFirst, filter, result);
                    }
                } else {
                    collectViews(v, klazz, packageName, stopOnFirst, findFirst, filter, result);
                    // Returns once result is non-empty, which also happens if result held entries
                    // before the search.
                    if (result != null && result.size() > 0 && stopOnFirst) return;
                }
            }
        }
    }

    /**
     * A null or empty filter applies no id restriction. The prefix is checked against the view's
     * runtime class name.
     */
    public static <E extends View> boolean matchesView(View view, Class<E> klazz, String packageName,
                                                       List<Integer> filter) {
        if (!klazz.isInstance(view)) return false;
        if (filter != null && !filter.isEmpty()) {
            if (!filter.contains(view.getId())) return false;
        }
        if (packageName != null && !view.getClass().getName().startsWith(packageName)) return false;
        return true;

    }

    /**
     * The stored values are not used by any of the search methods.
     */
    public ViewFinder(int x, int y, long time, long elapsedRealtime) {
        this.x = x;
        this.y = y;
        this.time = time;
        this.elapsedRealtime = elapsedRealtime;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final long getTime() {
        return time;
    }

    public final long getElapsedRealtime() {
        return elapsedRealtime;
    }

}
