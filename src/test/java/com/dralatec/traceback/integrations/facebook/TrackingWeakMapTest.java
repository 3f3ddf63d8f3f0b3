package com.dralatec.traceback.integrations.facebook;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingWeakMapTest {

    /**
     * The map that replaces the ad SDK's map of registered views hands every entry it takes over to the native ad
     * integration; the connector never builds one (its agent fails at class load), so here there is none.
     */
    @Test
    public void entriesTakenOverGoToTheInstallersIntegration() {
        WeakHashMap<View, WeakReference<Object>> registered = new WeakHashMap<View, WeakReference<Object>>();
        registered.put(new View(RuntimeEnvironment.getApplication()), new WeakReference<Object>(new Object()));
        try {
            new TrackingWeakMap(new WeakMapInstaller(null), registered);
            fail("entry not handed on");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"this.installer.integration\" is null"));
        }
    }
}
