// Stand-in for the store's in-app billing service (a host, bound as com.android.vending.billing.InAppBillingService.BIND):
// it answers product details for the products put in its catalogue and takes no payment: nothing is owned, and its
// purchase screen does not end by itself: the caller gives the screen's result (a user's cancel). Only a test's own
// call (addPurchase) makes an owned purchase, signed with the test's key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	/** Product details JSON by product id. */
	private final Map<String, String> catalogue = new LinkedHashMap<>();
	/** Owned purchases by product id: { purchase JSON, signature, purchase token }. */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private int orders = 0;

	public InAppBillingService(Context context)
	{
		this.context = context;
	}

	/** Puts a product ("inapp") into the catalogue. */
	public synchronized void addProduct(String sku, String title, String description, String price, long priceMicros, String currencyCode)
	{
		JsonObject details = new JsonObject();
		details.addProperty("productId", sku);
		details.addProperty("type", "inapp");
		details.addProperty("price", price);
		details.addProperty("price_amount_micros", priceMicros);
		details.addProperty("price_currency_code", currencyCode);
		details.addProperty("title", title);
		details.addProperty("description", description);
		catalogue.put(sku, details.toString());
	}

	/**
	 * A test's own call: the user pays for sku. The purchase becomes owned, signed (SHA1withRSA) with signingKey.
	 *
	 * @return The data with which the store's purchase screen returns RESULT_OK.
	 */
	public synchronized Intent addPurchase(String sku, PrivateKey signingKey)
	{
		orders++;
		JsonObject purchase = new JsonObject();
		purchase.addProperty("orderId", "order-" + orders);
		purchase.addProperty("packageName", context.getPackageName());
		purchase.addProperty("productId", sku);
		purchase.addProperty("purchaseTime", System.currentTimeMillis());
		purchase.addProperty("purchaseState", 0);
		purchase.addProperty("purchaseToken", "token-" + orders);
		String json = purchase.toString();
		String signature;
		try
		{
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(signingKey);
			signer.update(json.getBytes(StandardCharsets.UTF_8));
			signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Cannot sign the purchase", e);
		}
		owned.put(sku, new String[] { json, signature, "token-" + orders });
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle answer = new Bundle();
		ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null)
		{
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		// Ids not in the catalogue are left out, as the store does.
		ArrayList<String> details = new ArrayList<>();
		for (String id : ids)
		{
			if (catalogue.containsKey(id))
			{
				details.add(catalogue.get(id));
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		}
		else if (owned.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		}
		else
		{
			// The store's purchase screen: the stand-in takes no payment; the caller gives the screen's result.
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			items.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<String[]> purchases = owned.values().iterator(); purchases.hasNext(); )
		{
			if (purchases.next()[2].equals(purchaseToken))
			{
				purchases.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
