package com.dordelix.purchasing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product, parsed from the JSON that the billing service returns.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;

	/**
	 * @param json The product's details as the billing service gives them.
	 * @throws IllegalArgumentException if the JSON cannot be parsed.
	 */
	public SkuDetails(String json)
	{
		try
		{
			JSONObject o = new JSONObject(json);
			mSku = o.optString("productId");
			mTitle = o.optString("title");
			mDescription = o.optString("description");
			mPrice = o.optString("price");
			mPriceAmountMicros = o.optLong("price_amount_micros");
			mPriceCurrencyCode = o.optString("price_currency_code");
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Bad product details: " + json, e);
		}
	}

	public String getSku()
	{
		return mSku;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public long getPriceAmountMicros()
	{
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}
}
