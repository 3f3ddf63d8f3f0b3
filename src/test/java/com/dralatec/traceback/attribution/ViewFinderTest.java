/*
 * Checks that ViewFinder.findViewsInActivity fills the list it is given with every TextView found
 * under the parent with the given id.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {

    @Test
    public void allViewsUnderTheGivenParentAreFoundOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The id 42 is what the search call uses to find this parent once it becomes the
        // activity's content.
        parent.setId(42);
        parent.addView(new TextView(activity));
        parent.addView(new TextView(activity));
        activity.setContentView(parent);

        List<TextView> found = new ArrayList<>();
        // found is filled by the call rather than returned.
        ViewFinder.findViewsInActivity(activity, TextView.class, 42, null, false, false, null, found);

        // Both TextViews are found, and each only once.
        assertEquals(2, found.size());
    }
}
