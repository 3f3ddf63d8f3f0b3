package com.dordelix.purchasing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: product details and owned purchases, by product identifier.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Returns the details of the given product, or null if the store gave none. */
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	/** Returns the owned purchase of the given product, or null if it is not owned. */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
