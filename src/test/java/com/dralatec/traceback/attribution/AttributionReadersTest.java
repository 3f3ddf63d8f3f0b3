/*
 * Sets an id on each SDK's entry point, dispatches each reader with one shared callback, and
 * checks the lines that callback builds. Each line is the system name, the first value of the
 * attribution map and the id, so a result ending in "af-1 af-1" means the map's first value equals
 * the reported id.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.tenjin.android.TenjinSDK;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trackers that {@link AnalyticsLoader} starts for the attribution SDKs the game links read the ids those
 * SDKs hold, and report nothing for an SDK that holds none.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionReadersTest {

    private final List<String> results = new ArrayList<>();
    private final AttributionCallback callback = new AttributionCallback() {
        @Override
        public void onResult(String system, Map<String, String> attribution, String id) {
            // Uses only the first map value, so an empty map would throw NoSuchElementException
            // here.
            results.add(system + " " + attribution.values().iterator().next() + " " + id);
        }
    };

    @After
    public void clear() {
        // The SDK ids live in static or singleton state, so they are reset after each test to keep
        // the no-id test from seeing earlier values.
        AppsFlyerLib.getInstance().setUid(null);
        Tracker.setDeviceId(null);
        TenjinSDK.getInstance().setAnalyticsId(null);
        YandexMetrica.setDeviceId(null);
    }

    @Test
    public void readersReportTheIdsTheSdksHold() {
        Context context = RuntimeEnvironment.getApplication();
        AppsFlyerLib.getInstance().setUid("af-1");
        Tracker.setDeviceId("kv-2");
        TenjinSDK.getInstance().setAnalyticsId("tj-3");
        YandexMetrica.setDeviceId("ym-4");

        new AttributionTracker().dispatch(context, callback);
        AttributionHooks.create().dispatch(context, callback);
        new TenjinTracker().dispatch(context, callback);
        new MetricaIdReader().dispatch(context, callback);

        assertEquals(List.of(
                AttributionTracker.SYSTEM_APPSFLYER + " af-1 af-1",
                AttributionHooks.SYSTEM_KOCHAVA + " kv-2 kv-2",
                TenjinTracker.SYSTEM_TENJIN + " tj-3 tj-3",
                MetricaIdReader.SYSTEM_METRICA + " ym-4 ym-4"), results);
    }

    @Test
    public void sdkWithoutIdReportsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Only these two readers run, with no ids set; neither may call the callback.
        new AttributionTracker().dispatch(context, callback);
        new MetricaIdReader().dispatch(context, callback);
        assertTrue(results.isEmpty());
    }
}
