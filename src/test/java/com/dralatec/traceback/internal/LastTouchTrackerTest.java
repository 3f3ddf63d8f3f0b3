/*
 * Checks where LastTouchTracker puts its touch overlay. It goes over a resumed Unity activity once
 * the view tracker hears of the resume. It is not added over a group holding only text views, and
 * it is added at most once per group. The last test checks which view findContentRoot picks for
 * nested, missing and outside content.
 */
package com.dralatec.traceback.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dralatec.traceback.attribution.ViewTracker;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastTouchTrackerTest {

    /**
     * The overlay view carries this id, and each test finds it by that id.
     */
    private static final int OVERLAY_ID = 160766228;

    @Test
    public void overlayIsInstalledOverTheResumedActivity() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activity.setContentView(new Button(activity));
        LastTouchTracker tracker = LastTouchTracker.getInstance();
        // installOverlay comes before the resume call, so the overlay is placed when the view
        // tracker is told of the resumed activity.
        tracker.installOverlay();
        // what the activity tracker tells the view tracker when the activity resumes
        ViewTracker.getInstance().onActivityResumed(activity);

        // Looked up from the decor view, so an overlay placed beside or above the Button content
        // is still found.
        View overlay = activity.getWindow().getDecorView().findViewById(OVERLAY_ID);
        assertNotNull(overlay);
    }

    @Test
    public void overlayIsAddedOnceAndNotOverTextViewsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LastTouchTracker tracker = LastTouchTracker.getInstance();

        FrameLayout texts = new FrameLayout(activity);
        texts.addView(new TextView(activity));
        texts.addView(new Button(activity));
        // Button extends TextView, so this group holds text views only and gets no overlay.
        LastTouchTracker.addOverlay(tracker, texts, null);
        assertNull(texts.findViewById(OVERLAY_ID));

        FrameLayout group = new FrameLayout(activity);
        group.addView(new View(activity));
        // The first call, with a layout change listener, adds the overlay. The second call finds
        // it already there and adds nothing.
        LastTouchTracker.addOverlay(tracker, group, LastTouchTracker.createLayoutChangeListener(tracker, group));
        LastTouchTracker.addOverlay(tracker, group, null);
        assertEquals(2, group.getChildCount());
        // The overlay is appended after the existing child at index 1, so in a FrameLayout it sits
        // on top.
        assertEquals(OVERLAY_ID, group.getChildAt(1).getId());
    }

    @Test
    public void contentRootIsTheChildOfTheGroupAboveTheContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout group = new FrameLayout(activity);
        FrameLayout middle = new FrameLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        group.addView(middle);
        middle.addView(content);

        // With content nested as group > middle > content, the root returned is content itself.
        assertSame(content, LastTouchTracker.findContentRoot(group, content));
        // With no content, the group is returned as its own root.
        assertSame(group, LastTouchTracker.findContentRoot(group, null));
        // outside the group: the top of the content's parents
        assertSame(group, LastTouchTracker.findContentRoot((ViewGroup) new FrameLayout(activity), content));
    }
}
