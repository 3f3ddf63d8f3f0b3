package com.dordelix.purchasing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: the signed JSON that the billing service returns, its signature and the fields read from it.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;

	/**
	 * @param json The purchase's JSON as the billing service signed it.
	 * @param signature The Base64 signature of the JSON.
	 * @throws IllegalArgumentException if the JSON cannot be parsed.
	 */
	public Purchase(String json, String signature)
	{
		try
		{
			JSONObject o = new JSONObject(json);
			mOrderId = o.optString("orderId");
			mSku = o.optString("productId");
			mToken = o.optString("purchaseToken");
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Bad purchase data: " + json, e);
		}
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
