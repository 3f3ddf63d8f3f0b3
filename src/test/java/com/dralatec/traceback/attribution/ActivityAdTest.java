/*
 * Drives an ActivityAd by calling its lifecycle methods directly with two activities built but not
 * started, one of the configured AdActivity class and one plain Activity. A dynamic proxy
 * implements the ad listener and records each call's method name with the activity class from its
 * JSON argument, while an ActivityCallbacks subclass records three lifecycle steps. The assertions
 * check the order of steps, a single onAdDisplayed, the saved-state flag and that sessionEnded is
 * set by the end.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.IActivityAdListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An activity ad follows its own activity's lifecycle through the Activity…Task classes: the connector's
 * callbacks get each step, the ad listener hears the ad shown, and other activities are ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdTest {

    /**
     * An empty subclass gives the ad an activity class of its own to match, distinct from plain
     * Activity.
     */
    static class AdActivity extends Activity {
    }

    @Test
    public void lifecycleReachesCallbacksAndListener() throws Exception {
        final List<String> steps = new ArrayList<>();
        final List<String> adEvents = new ArrayList<>();
        // One handler serves every IActivityAdListener method, so any callback, expected or not,
        // lands in adEvents and would break the equality check.
        IActivityAdListener listener = (IActivityAdListener) Proxy.newProxyInstance(
                IActivityAdListener.class.getClassLoader(), new Class[]{IActivityAdListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Each listener call's first argument is cast to a JSONObject and read for
                        // the activity class.
                        adEvents.add(method.getName() + " " + ((JSONObject) args[0]).optString(ActivityAd.KEY_ACTIVITY_CLASS));
                        return null;
                    }
                });
        ActivityCallbacks callbacks = new ActivityCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                steps.add("created");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                steps.add("resumed");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                steps.add("saved");
            }
        };
        ActivityAd ad = new ActivityAd("session", new JSONObject().put(ActivityAd.KEY_ACTIVITY_CLASS, AdActivity.class.getName()));
        ad.setListener(listener);
        ad.setCallbacks(callbacks);
        Activity adActivity = Robolectric.buildActivity(AdActivity.class).get();
        Activity other = Robolectric.buildActivity(Activity.class).get();

        ad.onActivityCreated(adActivity, null);
        ad.onActivityResumed(adActivity);
        // Resuming the other activity must reach neither the callbacks nor a second onAdDisplayed.
        ad.onActivityResumed(other);
        Bundle state = new Bundle();
        ad.onActivitySaveInstanceState(adActivity, state);

        assertEquals(List.of("created", "resumed", "saved"), steps);
        assertEquals(List.of("onAdDisplayed " + AdActivity.class.getName()), adEvents);
        assertTrue(state.containsKey(ActivityAd.BUNDLE_ELEMENT_IS_IN_PURES));
        // The flag is present in the bundle with the value false.
        assertFalse(state.getBoolean(ActivityAd.BUNDLE_ELEMENT_IS_IN_PURES));
        assertTrue(ad.sessionEnded);
    }
}
