package com.dordelix.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dordelix.purchasing.util.IabHelper;
import com.dordelix.purchasing.util.IabResult;
import com.dordelix.purchasing.util.Purchase;

/**
 * Runs the purchase flow for the product named by the extra "productIdentifier" (started by
 * PurchasingManager.purchaseProduct), reports the outcome to Unity and finishes.
 */
public class PurchaseActivity extends Activity
{
	private static final int PURCHASE_REQUEST_CODE = 10001;

	/** The transaction state reported when a purchase fails. */
	private static final String STATE_PURCHASING = "Purchasing";

	private IabHelper _BillingHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String productIdentifier = getIntent().getStringExtra("productIdentifier");
		_BillingHelper = PurchasingManager.getInstance().getBillingHelper();

		if (_BillingHelper == null)
		{
			finishPurchase(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			return;
		}

		_BillingHelper.launchPurchaseFlow
		(
			this,
			productIdentifier,
			PURCHASE_REQUEST_CODE,
			new IabHelper.OnIabPurchaseFinishedListener()
			{
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					finishPurchase(result, purchase);
				}
			},
			""
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The store's purchase screen answers here; the helper verifies and reports it.
		if (_BillingHelper == null || !_BillingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void finishPurchase(IabResult result, Purchase purchase)
	{
		if (result.isSuccess())
		{
			PurchasingManager.InvokeTransactionPurchasedDelegate(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
		}
		else
		{
			PurchasingManager.InvokeTransactionFailedDelegate(result.getMessage(), STATE_PURCHASING, result.getResponse());
		}

		PurchasingManager.getInstance().PurchaseSending = false;
		finish();
	}
}
