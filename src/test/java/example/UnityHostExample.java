/*
 * Runs one Robolectric test that plays the host game, printing results rather than asserting. It
 * builds the Unity player activity, then drives notifications, analytics, purchasing and traceback
 * in that order, each through UnityPlayer.currentActivity. Notifications fire through the shadow
 * alarm manager. Analytics events go to a local server, and one is cached while that server is
 * down. Purchasing talks to an in-process billing service bound through shadows, and traceback
 * asks for the device id.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;
import android.provider.Settings;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.dordelix.notifications.NotificationsManager;
import com.privera.helios.server.AnalyticsServer;
import com.privera.libhhganalytics.Helios;
import com.android.vending.billing.InAppBillingService;
import com.dordelix.purchasing.PurchaseActivity;
import com.dordelix.purchasing.PurchasingManager;
import com.dralatec.traceback.DralatecTraceback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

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
		// Every later step takes its context from UnityPlayer.currentActivity, so the activity is
		// built before all of them.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		System.out.println("UnityPlayer.currentActivity = " + UnityPlayer.currentActivity);

		notifications();
		analytics();
		purchasing();
		traceback();
	}

	private void notifications() throws Exception
	{
		// The channel is set up before scheduling, and both notifications name it.
		NotificationsManager.setNotificationChannel("game", "Game", NotificationManager.IMPORTANCE_DEFAULT, true, true);
		NotificationsManager.scheduleLocalNotification(1, "Energy full", "Come back and play", 60, 0xFF2196F3L, "game");
		NotificationsManager.scheduleLocalNotification(2, "Daily gift", "Your gift is waiting", 120, 0xFFE91E63L, "game");
		// Cancelled before any alarm is fired.
		NotificationsManager.cancelLocalNotification(2);
		AlarmManager alarms = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// Fires each alarm still scheduled at once by sending its PendingIntent, instead of
		// waiting for its time.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarm.operation.send();
		// Runs the work those intents posted to the main looper, so the notifications are posted
		// before they are read.
		ShadowLooper.idleMainLooper();
		NotificationManager posted = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// For each posted notification, prints its title, text, small icon resource id in hex and
		// large icon.
		for (Notification n : shadowOf(posted).getAllNotifications())
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
					+ " / small icon 0x" + Integer.toHexString(n.getSmallIcon().getResId()) + " / large icon " + n.getLargeIcon());
	}

	private void analytics() throws Exception
	{
		// Unity's bridge calls the Event and User objects that Helios hands back by method name (their classes are not public).
		interface Bridge { Object call(Object target, String method, Object... args) throws Exception; }
		// Finds a public method with the given name and argument count whose parameters each
		// accept the matching argument. wrap() turns a primitive parameter type into its box, so
		// 120, an Integer, matches an int parameter, while a String parameter there skips the
		// candidate. The labelled continue moves to the next candidate. setAccessible lets the
		// call through although the declaring class is not public. The result is returned so that
		// calls chain, and with no match the lambda throws NoSuchMethodException.
		Bridge unity = (target, method, args) -> {
			search:
			for (Method candidate : target.getClass().getMethods())
			{
				if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length)
					continue;
				for (int i = 0; i < args.length; i++)
					if (!MethodType.methodType(candidate.getParameterTypes()[i]).wrap().returnType().isInstance(args[i]))
						continue search;
				candidate.setAccessible(true);
				return candidate.invoke(target, args);
			}
			throw new NoSuchMethodException(method);
		};
		AnalyticsServer server = new AnalyticsServer(0);
		// The endpoint is set before the client is built, so the client sends to this server.
		System.setProperty(ApiClientFactory.ENDPOINT_PROPERTY, server.endpoint());
		Helios helios = new Helios("clickpark", "example-api-key", UnityPlayer.currentActivity);
		helios.configureDevice("device-1", android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, "vendor-1", "ad-1", true);
		// Creates the user, adds an e-mail id and records it, each step going through the bridge.
		unity.call(unity.call(helios.newUser("player-1"), "addId", "e-mail", "player-1@example.com"), "record");
		helios.gameLaunch();
		// Chained addParameter calls: each returns the event, which the next call then targets.
		unity.call(unity.call(unity.call(helios.newEvent("Shop", "open"), "addParameter", "coins", 120), "addParameter", "tab", "gems"), "record");
		unity.call(helios.progression("world-1", "boss", 3, 10), "record");
		unity.call(unity.call(helios.purchaseIap("gems_100", 199), "addPurchase", "com.example.gems_100", 1.99, "USD"), "record");
		System.out.println("Analytics server received " + server.received().size() + " events:");
		for (AnalyticsServer.Received received : server.received())
			System.out.println("  " + received.appId + " " + received.event().get("name") + " " + received.event().get("instance") + " " + received.event().get("params"));

		// The port is kept so the replacement server listens where the client already points.
		int port = server.port();
		server.stop();
		// Recorded while no server listens, so it can only wait in the cache.
		unity.call(helios.uiView("map"), "record");
		System.out.println("Analytics server stopped; event recorded while it is down");
		server = new AnalyticsServer(port);
		// Sends what the cache held to the new server, whose received list is then printed.
		helios.flushCache();
		System.out.println("Analytics server restarted, cache flushed; it received " + server.received().size() + " events:");
		for (AnalyticsServer.Received received : server.received())
			System.out.println("  " + received.appId + " " + received.event().get("name") + " " + received.event().get("instance") + " " + received.event().get("params"));
		server.stop();
	}

	private void purchasing() throws Exception
	{
		// The device's part: the store's billing service (the stand-in, with its catalogue) resolves and binds.
		Application app = RuntimeEnvironment.getApplication();
		// An in-process billing service holding three products; the purchasing code binds to it
		// through the intent set up below.
		InAppBillingService store = new InAppBillingService(app);
		store.addProduct("coins_100", "100 coins", "A bag of coins", "$0.99", 990000, "USD");
		store.addProduct("coins_500", "500 coins", "A chest of coins", "$3.99", 3990000, "USD");
		store.addProduct("remove_ads", "Remove ads", "No more ads", "$2.99", 2990000, "USD");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		// Registered both for resolution and for bindService, so binding with this intent hands
		// back store.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", info.serviceInfo.name), store);
		// A fresh 1024-bit RSA key pair. Its public half, Base64-encoded without line breaks, is
		// what setupBilling is given.
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

		// Prints the delegate calls that came back to Unity, once the plug-in answered (its queries run in the background).
		Runnable printDelegateCalls = () ->
		{
			// Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper each round, and
			// stops as soon as a delegate call arrives.
			for (int i = 0; i < 500 && UnityPlayer.delegateCalls.isEmpty(); i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				LockSupport.parkNanos(10_000_000L);
			}
			for (Object[] call : UnityPlayer.delegateCalls)
			{
				// Each call holds its name first, then its arguments.
				Object[] args = Arrays.copyOfRange(call, 1, call.length);
				// A product array is flattened into one readable string per product.
				if (args.length == 1 && args[0] instanceof PurchasingManager.MarketProduct[])
				{
					args = Arrays.stream((PurchasingManager.MarketProduct[]) args[0]).map(p -> p.ProductIdentifier + " '" + p.LocalizedTitle + "' '"
						+ p.LocalizedDescription + "' " + p.LocalizedPrice + " " + p.Price + " " + p.PriceLocale).toArray();
				}
				System.out.println("purchasing: " + call[0] + Arrays.toString(args));
			}
			// Cleared so that the next run prints only calls made after it.
			UnityPlayer.delegateCalls.clear();
		};

		PurchasingManager purchasing = PurchasingManager.getInstance();
		purchasing.setupBilling(UnityPlayer.currentActivity, publicKey, true);
		printDelegateCalls.run();
		purchasing.requestProducts(new String[] { "coins_100", "coins_500" }, new String[] { "remove_ads" });
		printDelegateCalls.run();

		purchasing.purchaseProduct("coins_500");
		// purchaseProduct starts PurchaseActivity, which is built here from the intent the Unity
		// activity started so that it gets the same extras.
		Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
		// The store's purchase screen: the stand-in takes no payment; the user cancels it.
		shadowOf(purchase).callOnActivityResult(shadowOf(purchase).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		// Prints what the cancelled purchase reported back to Unity.
		printDelegateCalls.run();

		purchasing.restorePurchases();
		printDelegateCalls.run();
		purchasing.consumeProduct("coins_100");
		printDelegateCalls.run();
		// Billing is closed last, after every request has been answered and printed.
		purchasing.closeBilling();
	}

	private void traceback() throws Exception
	{
		Context context = UnityPlayer.currentActivity;
		// The device's id, as the device would hold it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		// One-element arrays carry the answer, because the lambda can capture only effectively
		// final locals.
		final String[] uid = new String[1];
		final boolean[] answered = new boolean[1];
		try
		{
			DralatecTraceback.start(context, "example-app-key");
			DralatecTraceback.getUniqueId(context, id -> {
				uid[0] = id;
				answered[0] = true;
			});
			// Waits up to 50 rounds of 100 ms, about 5 s, idling the main looper each round so
			// that a callback posted there can run.
			for (int i = 0; i < 50 && !answered[0]; i++)
			{
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("DralatecTraceback.getUniqueId -> " + (answered[0] ? uid[0] : "no answer"));
		}
		catch (Throwable t)
		{
			// Catching Throwable, Errors included, means a traceback failure is printed instead of
			// failing the run.
			System.out.println("DralatecTraceback -> " + t);
		}
	}
}
