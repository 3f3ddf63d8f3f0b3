/*
 * Wraps the store's in-app billing service for in-app items. startSetup binds the service and
 * stores it in mService only after it reports version 3 support; every other call reaches it
 * through service(), which throws RemoteException while it is unset. A purchase takes two steps:
 * launchPurchaseFlow gets a PendingIntent from getBuyIntent and starts it for a result,
 * remembering the request code and listener, and the hosting activity must then pass its
 * onActivityResult to handleActivityResult. Inventory queries and consumption run on a new thread
 * and post their listener to the main looper. A purchase enters an Inventory or reaches a listener
 * only after its signed JSON passes verifyPurchase.
 */
package com.dordelix.purchasing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for In-App Billing version 3: binds the store's billing service, queries products and owned purchases,
 * runs the purchase flow and consumes purchases. Every purchase's signed JSON is verified with the app's public key;
 * a purchase that fails the check is an error and is never handed on.
 */
public class IabHelper
{
	// Response codes of the billing service.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used by setup when the service cannot be resolved or bound.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own error codes.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * IabResult.isSuccess is true only for 0, so each of these codes counts as a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Passed as the first argument of every service call; setup fails unless the service supports
	 * exactly this version.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Only this item type is ever queried, bought or checked for support.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	// Keys of the billing service's bundles.
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/** Called when setup has finished. */
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	/** Called when an inventory query has finished. */
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/** Called when a consumption has finished. */
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Called when a purchase flow has finished; the purchase is null on failure. */
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Written on the main thread by the connection callbacks and dispose, and read by the query
	 * and consume worker threads through service(); volatile makes each write visible to them.
	 * Null means setup has not succeeded or the service is disconnected.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * State of the single pending purchase flow: a non-null mPurchaseListener marks a flow in
	 * progress, and a new launchPurchaseFlow overwrites both fields.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param ctx Context of the app.
	 * @param base64PublicKey The app's public key (Base64, X.509), used to verify every purchase.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context, so bindService and unbindService go through the same
		// long-lived context whichever activity created the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the billing service and checks that it supports in-app billing version 3. The listener is called
	 * once setup has finished or failed.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// ServiceConnection callbacks arrive on the main thread, so the isBillingSupported call
		// below is a synchronous Binder call there. mService is assigned only after the check
		// passes, so a failed check leaves the helper unusable.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Later calls then fail in service(); if the system reconnects, onServiceConnected
				// runs again, repeats the check and calls the listener again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				try
				{
					int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
						return;
					}
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing."));
					return;
				}
				mService = billing;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// setPackage limits the intent to the store's package. Checking queryIntentServices first
		// means that on a device without the service the listener gets BILLING_UNAVAILABLE at once
		// instead of never being called.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty() || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. The helper must not be used afterwards. */
	public void dispose()
	{
		// Clearing the fields makes later calls fail in service() and makes handleActivityResult
		// ignore a late result; a second dispose does nothing because mServiceConn is then null.
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Starts buying the given product: the store's purchase screen is started for a result, which the activity
	 * hands to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		IabResult result;
		try
		{
			// A synchronous Binder call on the caller's thread.
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen starts so that handleActivityResult can match its
				// result and find the listener.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The empty Intent is the fill-in intent; the zeros are its flag mask, flag values
				// and extra flags.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item [" + sku + "].");
		}
		catch (IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
		}
		// On any failure the listener runs synchronously with a null purchase, before
		// launchPurchaseFlow returns.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the result of the store's purchase screen.
	 *
	 * @return true if the result belonged to the purchase flow and was handled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false lets the activity pass an unrelated result on. The listener is cleared
		// before it is called, so each flow reports once.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// Checks run in order: cancel, then a non-OK result or missing data, then the service's
		// code, then the signature, then JSON parsing. The first that fails decides the result;
		// for example, RESULT_OK with RESPONSE_CODE 7 reports response 7 and no purchase.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK || data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase result [" + resultCode + "]."), null);
			return true;
		}
		// When the extra is missing, the response reads as OK and the outcome rests on signature
		// verification.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// Verification comes before parsing, so a Purchase is only built from JSON whose signature
		// matches the app's key.
		if (!verifyPurchase(purchaseData, signature))
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for the purchase."), null);
			return true;
		}
		Purchase purchase;
		try
		{
			// Purchase throws IllegalArgumentException for unparseable JSON, reported as
			// BAD_RESPONSE with its message.
			purchase = new Purchase(purchaseData, signature);
		}
		catch (IllegalArgumentException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, e.getMessage()), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), purchase);
		return true;
	}

	/** Queries the owned purchases in the background. The listener runs on the main thread. */
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/**
	 * Queries the owned purchases and, if querySkuDetails, the details of moreSkus, in the background. The
	 * listener runs on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// The Handler is bound to the main looper, so the listener runs on the main thread
		// whichever thread called this. The worker stops writing the inventory before posting it.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inventory = new Inventory();
				// Details are fetched only after the purchase query succeeds. On failure the
				// listener still gets the inventory, possibly holding purchases from pages read
				// before the error.
				IabResult result = queryPurchases(inventory);
				if (result.isSuccess() && querySkuDetails)
				{
					result = querySkuDetails(inventory, moreSkus);
				}
				final IabResult finalResult = result;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}, "IabHelper query").start();
	}

	/** Consumes the given purchase in the background; a null purchase (nothing owned) is a failure. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// Same threading as the query: the Binder call runs on the worker and the listener runs on
		// the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final IabResult result = consume(purchase);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper consume").start();
	}

	//////////////////////////////////
	// Private methods
	//////////////////////////////////

	private IInAppBillingService service() throws RemoteException
	{
		// Copies the volatile field once, so a disconnect between the check and the use cannot
		// hand back null.
		IInAppBillingService service = mService;
		if (service == null)
		{
			throw new RemoteException("Billing service is not connected.");
		}
		return service;
	}

	private IabResult consume(Purchase purchase)
	{
		// For example, passing Inventory.getPurchase's null for an unowned product ends here
		// without any service call.
		if (purchase == null || TextUtils.isEmpty(purchase.getToken()))
		{
			return new IabResult(IABHELPER_MISSING_TOKEN, "No owned purchase to consume.");
		}
		try
		{
			int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error consuming sku [" + purchase.getSku() + "].");
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku [" + purchase.getSku() + "].");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e.getMessage());
		}
	}

	/**
	 * Owned items come in pages: each call passes the previous page's continuation token (null on
	 * the first), and the loop ends when the token is missing or empty. An error code on any page
	 * returns at once, leaving earlier pages' purchases in the inventory.
	 */
	private IabResult queryPurchases(Inventory inventory)
	{
		boolean verificationFailed = false;
		String continueToken = null;
		try
		{
			do
			{
				Bundle ownedItems = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = ownedItems.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					return new IabResult(response, "Error querying owned items.");
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The lists are parallel: data entry i pairs with signature entry i, so lists of
				// different sizes cannot be paired.
				if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size())
				{
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response querying owned items.");
				}
				for (int i = 0; i < purchaseDataList.size(); i++)
				{
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					if (verifyPurchase(purchaseData, signature))
					{
						// Inventory keys purchases by product id, so a later purchase of the same
						// product replaces an earlier one.
						inventory.addPurchase(new Purchase(purchaseData, signature));
					}
					else
					{
						// The purchase is left out of the inventory and the query ends in an error.
						verificationFailed = true;
					}
				}
				// A failed verification does not stop the loop; the remaining valid purchases are
				// still added and the error is reported after the last page.
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			}
			while (!TextUtils.isEmpty(continueToken));
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, e.getMessage());
		}
		if (verificationFailed)
		{
			return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus)
	{
		// A null or empty list succeeds without a service call, and the inventory then holds only
		// purchases.
		if (moreSkus == null || moreSkus.isEmpty())
		{
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No products to query.");
		}
		Bundle querySkus = new Bundle();
		// Copied because putStringArrayList takes an ArrayList, not any List.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
		try
		{
			Bundle skuDetails = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			int response = skuDetails.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error querying product details.");
			}
			ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (detailsList == null)
			{
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response querying product details.");
			}
			for (String json : detailsList)
			{
				// Details are not signed, so they are added without verification, keyed by
				// productId.
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying product details: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, e.getMessage());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details refresh successful.");
	}

	/**
	 * Verifies that signedData was signed (SHA1withRSA) with the private half of the app's public key. An empty
	 * or missing signature or key fails.
	 */
	private boolean verifyPurchase(String signedData, String signature)
	{
		// With an empty key every purchase is rejected, so nothing is ever delivered.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
		{
			Log.e(TAG, "Purchase verification failed: missing data, signature or key.");
			return false;
		}
		try
		{
			// The key is decoded and parsed on every call. Malformed Base64, key or signature
			// raises IllegalArgumentException or GeneralSecurityException, which the catch turns
			// into false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as received, which is why
			// Purchase keeps the original string.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				return true;
			}
			Log.e(TAG, "Purchase signature verification FAILED.");
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.e(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}
}
