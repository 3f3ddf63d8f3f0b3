/*
 * Robolectric tests drive the PurchasingManager singleton against an in-process
 * InAppBillingService store and read what it reports to Unity from UnityPlayer.delegateCalls, each
 * entry holding the delegate name first and its arguments after. The billing helper answers some
 * queries from a background thread, so tests poll with await until the expected delegate appears.
 * Purchases are signed with a fresh RSA key whose public half is given to setupBilling, so
 * signature checks can be made to pass or fail.
 */
package com.dordelix.purchasing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.dordelix.purchasing.util.IabHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchasingManagerTest
{
	/**
	 * One RSA key pair per test class: purchases signed with its private key verify against
	 * PUBLIC_KEY, the Base64 of the public key's encoded bytes without line breaks.
	 */
	private static final KeyPair KEYS = keyPair();
	private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

	private Application app;
	private Activity unity;
	private InAppBillingService store;
	private final PurchasingManager manager = PurchasingManager.getInstance();

	private static KeyPair keyPair()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		}
		catch (Exception e)
		{
			// Any failure from key generation is rethrown unchecked so keyPair can serve the
			// static field initializer and be called again inside a test.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startUnity()
	{
		// Delegate calls are recorded in a static list, so it is cleared first to keep one test's
		// calls out of the next.
		UnityPlayer.delegateCalls.clear();
		unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		app = RuntimeEnvironment.getApplication();
		store = new InAppBillingService(app);
		// Prices are given in micros, e.g. 990000 for $0.99; the tests pass coins and gems as
		// consumables and no_ads as non-consumable when they call requestProducts.
		store.addProduct("coins", "Coins", "100 coins", "$0.99", 990000, "USD");
		store.addProduct("gems", "Gems", "10 gems", "$1.99", 1990000, "USD");
		store.addProduct("no_ads", "No ads", "Removes ads", "$2.99", 2990000, "USD");
	}

	/** The device's part: the billing service resolves and binds to the stand-in store. */
	private void installStore()
	{
		// Without this resolve info and bound service, setupBilling finds no billing service,
		// which the first test relies on to get the unavailable failure.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Binding the intent hands back the store object itself as the service, so billing calls
		// reach the store created in startUnity.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", info.serviceInfo.name), store);
	}

	private void setUp()
	{
		installStore();
		manager.setupBilling(unity, PUBLIC_KEY, true);
		// Waits for initialization to succeed, then clears the recorded calls so tests see only
		// the delegates caused by their own actions.
		await(() -> names().contains("InvokeInitializationSucceededDelegate"));
		UnityPlayer.delegateCalls.clear();
	}

	private static List<String> names()
	{
		List<String> names = new ArrayList<>();
		// Reads under the list's lock because delegates may be recorded from the helper's
		// background thread while the test thread reads.
		synchronized (UnityPlayer.delegateCalls)
		{
			for (Object[] call : UnityPlayer.delegateCalls)
			{
				names.add((String) call[0]);
			}
		}
		return names;
	}

	private static Object[] last(String delegate)
	{
		Object[] found = null;
		synchronized (UnityPlayer.delegateCalls)
		{
			for (Object[] call : UnityPlayer.delegateCalls)
			{
				// Keeps overwriting the match so the latest call with that delegate name wins; the
				// result is null if none matches.
				found = call[0].equals(delegate) ? call : found;
			}
		}
		return found;
	}

	/** Runs the main looper until the condition holds (the helper's queries answer from a background thread). */
	private static void await(BooleanSupplier condition)
	{
		// Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, let background work
		// post its results to the main looper; the final assert fails listing the delegate names
		// seen so far.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out; Unity received " + names(), condition.getAsBoolean());
	}

	private boolean owned(String sku)
	{
		// Asks the store directly (API version 3, in-app type, no continuation token) whether the
		// SKU is still owned, independent of the manager.
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
	}

	/** Starts the purchase as Unity does and returns the PurchaseActivity it started. */
	private PurchaseActivity startPurchase(String sku)
	{
		manager.purchaseProduct(sku);
		// PurchaseSending is expected to be set as soon as the purchase starts, before the
		// PurchaseActivity has run.
		assertTrue(manager.PurchaseSending);
		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(sku, started.getStringExtra("productIdentifier"));
		// The activity is built from the exact started intent, so it receives the
		// productIdentifier extra as in a real launch.
		return Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
	}

	@Test
	public void setupBillingReportsSuccessOrFailureAndCloseBillingUnbinds()
	{
		manager.setupBilling(unity, PUBLIC_KEY, true);
		// No store is installed yet, so the failure with this message is already recorded without
		// any await.
		assertEquals("InvokeInitializationFailedDelegate", UnityPlayer.delegateCalls.get(0)[0]);
		assertEquals("Billing service unavailable on device.", UnityPlayer.delegateCalls.get(0)[1]);

		UnityPlayer.delegateCalls.clear();
		installStore();
		manager.setupBilling(unity, PUBLIC_KEY, true);
		await(() -> names().contains("InvokeInitializationSucceededDelegate"));

		manager.closeBilling();
		assertNull(manager.getBillingHelper());
		// closeBilling must drop the helper and unbind exactly one service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void requestProductsReportsDetailsThenOwnedConsumablesOrFailsForUnknownIds()
	{
		setUp();
		Intent paid = store.addPurchase("gems", KEYS.getPrivate());
		store.addPurchase("no_ads", KEYS.getPrivate());

		manager.requestProducts(new String[] { "coins", "gems" }, new String[] { "no_ads" });
		await(() -> names().contains("InvokeTransactionPurchasedDelegate"));
		// Exactly two delegates in this order: the product list, then a purchased report for the
		// owned consumable gems; the owned non-consumable no_ads is not reported here.
		assertEquals(List.of("InvokeProductReceivedDelegate", "InvokeTransactionPurchasedDelegate"), names());
		PurchasingManager.MarketProduct[] products = (PurchasingManager.MarketProduct[]) UnityPlayer.delegateCalls.get(0)[1];
		// Three products because consumable and non-consumable ids are combined in the order
		// given: coins, gems, no_ads.
		assertEquals(3, products.length);
		assertEquals("gems", products[1].ProductIdentifier);
		assertEquals("Gems", products[1].LocalizedTitle);
		assertEquals("10 gems", products[1].LocalizedDescription);
		assertEquals("$1.99", products[1].LocalizedPrice);
		// Price is the micros value as a float, 1990000, not 1.99.
		assertEquals(1990000f, products[1].Price, 0f);
		assertEquals("USD", products[1].PriceLocale);
		assertEquals("no_ads", products[2].ProductIdentifier);
		// order-1 because gems is the store's first purchase in this test; purchase data and
		// signature reach Unity unchanged.
		assertArrayEquals(new Object[] { "InvokeTransactionPurchasedDelegate", "gems", "order-1", paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE") }, UnityPlayer.delegateCalls.get(1));

		UnityPlayer.delegateCalls.clear();
		manager.requestProducts(new String[] { "coins", "unknown" }, new String[0]);
		await(() -> names().contains("InvokeProductFailedDelegate"));
		// An unknown id fails the whole request: only the failure delegate is reported, with no
		// product list.
		assertEquals(List.of("InvokeProductFailedDelegate"), names());
	}

	@Test
	public void purchaseProductReportsTheVerifiedPurchaseAndFinishes()
	{
		setUp();
		PurchaseActivity activity = startPurchase("coins");
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();

		Intent paid = store.addPurchase("coins", KEYS.getPrivate());
		// The activity result carries the store's signed purchase intent, as the purchase screen
		// would return it.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, paid);

		assertArrayEquals(new Object[] { "InvokeTransactionPurchasedDelegate", "coins", "order-1", paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE") }, UnityPlayer.delegateCalls.get(0));
		assertTrue(!manager.PurchaseSending && activity.isFinishing());
	}

	@Test
	public void purchaseProductFailsUnpaidOrWithoutBillingAndFinishes()
	{
		setUp();
		PurchaseActivity activity = startPurchase("coins");
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		// A cancelled result is reported with the helper's user-cancelled code, and the store
		// records no purchase.
		assertArrayEquals(new Object[] { "InvokeTransactionFailedDelegate", "Purchase cancelled.", "Purchasing", IabHelper.IABHELPER_USER_CANCELLED }, UnityPlayer.delegateCalls.get(0));
		assertTrue(!manager.PurchaseSending && activity.isFinishing());
		assertTrue(!owned("coins"));

		UnityPlayer.delegateCalls.clear();
		manager.closeBilling();
		activity = startPurchase("coins");
		// With billing closed, purchasing fails at once with the billing-unavailable code, and the
		// activity still finishes.
		assertArrayEquals(new Object[] { "InvokeTransactionFailedDelegate", "Billing is not set up.", "Purchasing", IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE }, UnityPlayer.delegateCalls.get(0));
		assertTrue(!manager.PurchaseSending && activity.isFinishing());
	}

	@Test
	public void consumeProductConsumesOnlyOwnedConsumables()
	{
		setUp();
		store.addPurchase("coins", KEYS.getPrivate());
		store.addPurchase("no_ads", KEYS.getPrivate());
		manager.requestProducts(new String[] { "coins", "gems" }, new String[] { "no_ads" });
		await(() -> names().contains("InvokeTransactionPurchasedDelegate"));
		ShadowLog.clear();

		manager.consumeProduct("coins");
		// Success is judged by the store no longer owning coins and by the manager's log line; no
		// Unity delegate is awaited.
		await(() -> !owned("coins") && ShadowLog.getLogsForTag("PurchasingManager").stream().anyMatch(l -> l.msg.startsWith("Consume product succeeded")));

		UnityPlayer.delegateCalls.clear();
		manager.consumeProduct("gems");
		// gems was never bought, so consuming it reports a finish-transaction failure.
		await(() -> names().contains("InvokeFinishTransactionFailedDelegate"));

		manager.consumeProduct("no_ads");
		// Checked without waiting: the store keeps no_ads and the manager only logs that consuming
		// is not required.
		assertTrue(owned("no_ads"));
		assertTrue(ShadowLog.getLogsForTag("PurchasingManager").stream().anyMatch(l -> l.msg.startsWith("Consume product not required")));
	}

	@Test
	public void restorePurchasesReportsOwnedNonConsumablesAndTheirCount()
	{
		setUp();
		store.addPurchase("coins", KEYS.getPrivate());
		Intent paid = store.addPurchase("no_ads", KEYS.getPrivate());
		manager.requestProducts(new String[] { "coins", "gems" }, new String[] { "no_ads" });
		await(() -> names().contains("InvokeTransactionPurchasedDelegate"));
		UnityPlayer.delegateCalls.clear();

		manager.restorePurchases();
		await(() -> names().contains("InvokeRestoreSucceededDelegate"));
		// Restore reports only the owned non-consumable, not the coins consumable, followed by a
		// success with count 1.
		assertArrayEquals(new Object[] { "InvokeTransactionRestoredDelegate", "no_ads", "order-2", paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE") }, UnityPlayer.delegateCalls.get(0));
		assertArrayEquals(new Object[] { "InvokeRestoreSucceededDelegate", 1 }, UnityPlayer.delegateCalls.get(1));
	}

	@Test
	public void purchasesFailingSignatureVerificationAreRejected()
	{
		setUp();
		// A tampered purchase from the purchase screen: its JSON no longer matches the signature.
		PurchaseActivity activity = startPurchase("coins");
		Intent paid = store.addPurchase("coins", KEYS.getPrivate());
		paid.putExtra("INAPP_PURCHASE_DATA", paid.getStringExtra("INAPP_PURCHASE_DATA").replace("coins", "gems"));
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
		assertEquals("InvokeTransactionFailedDelegate", UnityPlayer.delegateCalls.get(0)[0]);
		// The fourth element of the failure delegate is the helper's result code.
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, UnityPlayer.delegateCalls.get(0)[3]);

		// An owned purchase signed with another key: the query fails and nothing is restored.
		UnityPlayer.delegateCalls.clear();
		store.addPurchase("no_ads", keyPair().getPrivate());
		manager.requestProducts(new String[] { "gems" }, new String[] { "no_ads" });
		await(() -> names().contains("InvokeProductFailedDelegate"));
		manager.restorePurchases();
		await(() -> names().contains("InvokeRestoreFailedDelegate"));
		// Exactly these two delegates: neither a product list nor a restored transaction reaches
		// Unity.
		assertEquals(List.of("InvokeProductFailedDelegate", "InvokeRestoreFailedDelegate"), names());
	}
}
