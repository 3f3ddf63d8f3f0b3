package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.os.Looper;
import android.provider.Settings;

import com.dordelix.notifications.NotificationsManager;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.attribution.ConnectorManager;
import com.dralatec.traceback.integrations.facebook.TracebackFacebook;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts the Unity player activity under Robolectric and calls the entry points
 * that a Unity game calls, printing what comes back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		System.out.println("UnityPlayer.currentActivity = " + UnityPlayer.currentActivity);

		notifications();
		analytics();
		purchasing();
		traceback();
		tracebackFacebook();
	}

	private void notifications() throws Exception
	{
		// notifications: issue 3
	}

	private void analytics() throws Exception
	{
		// analytics: issue 5
	}

	private void purchasing() throws Exception
	{
		// purchasing: issue 4
	}

	private void traceback() throws Exception
	{
		// traceback: issues 6, 7, 8
		Context context = UnityPlayer.currentActivity;
		// The device's id, as the device would hold it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		final String[] uid = new String[1];
		final boolean[] answered = new boolean[1];
		try
		{
			DralatecTraceback.start(context, "example-app-key");
			DralatecTraceback.getUniqueId(context, id -> {
				uid[0] = id;
				answered[0] = true;
			});
			for (int i = 0; i < 50 && !answered[0]; i++)
			{
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("DralatecTraceback.getUniqueId -> " + (answered[0] ? uid[0] : "no answer"));
		}
		catch (Throwable t)
		{
			System.out.println("DralatecTraceback -> " + t);
		}
	}

	private void tracebackFacebook() throws Exception
	{
		// traceback's Facebook connector: issue 8
		Context context = UnityPlayer.currentActivity;
		IAgent agent = null; // none can be had: see what the manager prints
		try
		{
			// The manager that creates the connectors makes the agent they share (and keeps it to itself).
			new ConnectorManager(context, null, null, null);
		}
		catch (Throwable t)
		{
			System.out.println("agent (ConnectorManager) -> " + t + ", cause: " + t.getCause());
		}
		try
		{
			new TracebackFacebook(context, agent).initialize();
			System.out.println("TracebackFacebook.initialize -> done");
		}
		catch (Throwable t)
		{
			System.out.println("TracebackFacebook.initialize -> " + t);
		}
		InterstitialAdListener listener = new InterstitialAdListener()
		{
			public void onError(Ad ad, AdError adError) { System.out.println("game listener: error " + adError.getErrorMessage()); }
			public void onAdLoaded(Ad ad) { System.out.println("game listener: loaded " + ad.getPlacementId()); }
			public void onAdClicked(Ad ad) { System.out.println("game listener: clicked " + ad.getPlacementId()); }
			public void onLoggingImpression(Ad ad) { System.out.println("game listener: impression " + ad.getPlacementId()); }
			public void onInterstitialDisplayed(Ad ad) { System.out.println("game listener: displayed " + ad.getPlacementId()); }
			public void onInterstitialDismissed(Ad ad) { System.out.println("game listener: dismissed " + ad.getPlacementId()); }
		};
		NativeAd nativeAd = new NativeAd(context, "native-placement");
		nativeAd.setAdListener(listener);
		nativeAd.loadAd();
		View adView = new View(context);
		nativeAd.registerViewForInteraction(adView);
		adView.performClick();
		AdView banner = new AdView(context, "banner-placement");
		banner.setAdListener(listener);
		banner.loadAd();
		banner.getChildAt(0).performClick();
		InterstitialAd interstitial = new InterstitialAd(context, "interstitial-placement");
		interstitial.setAdListener(listener);
		interstitial.loadAd();
		interstitial.show();
		org.robolectric.android.controller.ActivityController<AudienceNetworkActivity> shown = Robolectric.buildActivity(
				AudienceNetworkActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup();
		((android.view.ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		shown.pause().stop().destroy();
		System.out.println("ad events that reached the agent: none (no agent, and the connector never registered its ad listeners)");
	}
}
