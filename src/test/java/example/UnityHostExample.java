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

import com.android.vending.billing.InAppBillingService;
import com.dordelix.notifications.NotificationsManager;
import com.dordelix.purchasing.PurchaseActivity;
import com.dordelix.purchasing.PurchasingManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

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
		// The device's part: the store's billing service (the stand-in, with its catalogue) resolves and binds.
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService store = new InAppBillingService(app);
		store.addProduct("coins_100", "100 coins", "A bag of coins", "$0.99", 990000, "USD");
		store.addProduct("coins_500", "500 coins", "A chest of coins", "$3.99", 3990000, "USD");
		store.addProduct("remove_ads", "Remove ads", "No more ads", "$2.99", 2990000, "USD");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", info.serviceInfo.name), store);
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

		// Prints the delegate calls that came back to Unity, once the plug-in answered (its queries run in the background).
		Runnable printDelegateCalls = () ->
		{
			for (int i = 0; i < 500 && UnityPlayer.delegateCalls.isEmpty(); i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				LockSupport.parkNanos(10_000_000L);
			}
			for (Object[] call : UnityPlayer.delegateCalls)
			{
				Object[] args = Arrays.copyOfRange(call, 1, call.length);
				if (args.length == 1 && args[0] instanceof PurchasingManager.MarketProduct[])
				{
					args = Arrays.stream((PurchasingManager.MarketProduct[]) args[0]).map(p -> p.ProductIdentifier + " '" + p.LocalizedTitle + "' '"
						+ p.LocalizedDescription + "' " + p.LocalizedPrice + " " + p.Price + " " + p.PriceLocale).toArray();
				}
				System.out.println("purchasing: " + call[0] + Arrays.toString(args));
			}
			UnityPlayer.delegateCalls.clear();
		};

		PurchasingManager purchasing = PurchasingManager.getInstance();
		purchasing.setupBilling(UnityPlayer.currentActivity, publicKey, true);
		printDelegateCalls.run();
		purchasing.requestProducts(new String[] { "coins_100", "coins_500" }, new String[] { "remove_ads" });
		printDelegateCalls.run();

		purchasing.purchaseProduct("coins_500");
		Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
		// The store's purchase screen: the stand-in takes no payment, so it ends cancelled.
		shadowOf(purchase).callOnActivityResult(shadowOf(purchase).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		printDelegateCalls.run();

		purchasing.restorePurchases();
		printDelegateCalls.run();
		purchasing.consumeProduct("coins_100");
		printDelegateCalls.run();
		purchasing.closeBilling();
	}

	private void traceback() throws Exception
	{
		// traceback: issues 6, 7, 8
	}
}
