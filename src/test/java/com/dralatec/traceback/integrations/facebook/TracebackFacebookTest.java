package com.dralatec.traceback.integrations.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connector's jobs as far as the hidden data lets them run: the native, interstitial and banner ads all
 * depend on the agent and on the connector's start, and both stop on stripped strings.
 */
@RunWith(RobolectricTestRunner.class)
public class TracebackFacebookTest {

    @Test
    public void theManagerThatCreatesTheConnectorWithItsAgentFailsAtClassLoad() {
        assertLinkageError("com.dralatec.traceback.attribution.ConnectorManager");
        // the agent it hands each connector builds the ad tracker, which fails the same way
        assertLinkageError("com.dralatec.traceback.attribution.AdTracker");
    }

    @Test
    public void initializeStopsAtTheHiddenNamesOfTheWebViewScripts() {
        Context context = RuntimeEnvironment.getApplication();
        TracebackFacebook connector = new TracebackFacebook(context, null);
        try {
            connector.initialize();
            fail("initialized");
        } catch (Throwable thrown) {
            assertEquals(UnsupportedEncodingException.class, thrown.getClass());
        }
    }

    @Test
    public void theInterstitialIntegrationFailsAtClassLoad() {
        assertLinkageError(AudienceNetworkIntegration.class.getName());
    }

    private static void assertLinkageError(String className) {
        try {
            Class.forName(className, true, TracebackFacebookTest.class.getClassLoader());
            fail(className + " loaded");
        } catch (Throwable thrown) {
            assertTrue(thrown.toString(), thrown instanceof LinkageError);
        }
    }
}
