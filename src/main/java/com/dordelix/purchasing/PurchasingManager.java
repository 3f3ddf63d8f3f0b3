package com.dordelix.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dordelix.purchasing.util.IabHelper;
import com.dordelix.purchasing.util.IabResult;
import com.dordelix.purchasing.util.Inventory;
import com.dordelix.purchasing.util.Purchase;
import com.dordelix.purchasing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main class to handle In-App Billing.
 */
public class PurchasingManager
{
	/**
	 * The native delegate methods below need this library. If it fails to load, the process exits
	 * rather than running without them.
	 */
	static
	{
		try
		{
			System.loadLibrary("Purchasing");
		}
		catch (UnsatisfiedLinkError e)
		{
			System.err.println("Native code library [Purchasing] failed to load." + e);
			System.exit(1);
		}
	}
	
	//////////////////////////////////
    // Public class
	//////////////////////////////////
	
	/**
	 * Product info to be retrieved.
	 */
	public class MarketProduct
	{
		/** Product identifier */
		public String ProductIdentifier;

		/** Product title (localized) */
		public String LocalizedTitle;

		/** Product description (localized) */
		public String LocalizedDescription;

		/** Product price (localized) */
		public String LocalizedPrice;
		
		/** Product price (value) */
		public float Price;

		/** Product price locale */
		public String PriceLocale;
	};
	
	//////////////////////////////////
    // Static access methods
	//////////////////////////////////
	
	private static PurchasingManager instance = null;
    public boolean  PurchaseSending = false;
	
	/**
	 * The constructor is protected, so callers go through getInstance.
	 */
	protected PurchasingManager () {}

	/**
	 * Returns the single class instance.
	 * 
	 * @return Returns the single class instance.
	 */
	public static PurchasingManager getInstance()
	{
		// The instance is created on the first call and reused after that.
		if (instance == null)
		{
			instance = new PurchasingManager();
		}
		
		return instance;
	}
	
	//////////////////////////////////
    // Variable members declaration
	//////////////////////////////////
	
	private IabHelper _BillingHelper = null;
	
	private Activity _Activity = null;
	private boolean _Logging = true;
	
	private String[] _ConsumableProductIdentifiers = null;
	private String[] _NonconsumableProductIdentifiers = null;
	
	//////////////////////////////////
    // External callbacks
	//////////////////////////////////
    
	/**
	 * Callback for unity to be informed that billing Initialization succeeded.
	 */
	public static native void InvokeInitializationSucceededDelegate();

	/**
	 * Callback for unity to be informed that billing Initialization failed.
	 *
	 * @param errorMessage Error message returned by billing initialization.
	 */
	public static native void InvokeInitializationFailedDelegate(String errorMessage);

	/**
	 * Callback for unity to be informed that product retrieving succeeded.
	 *
	 * @param receivedProducts Array of MarketProduct objects of products retrieved.
	 */
	public static native void InvokeProductReceivedDelegate(MarketProduct[] receivedProducts);

	/**
	 * Callback for unity to be informed that product retrieving failed.
	 */
	public static native void InvokeProductFailedDelegate();

	/**
	 * Callback for unity to be informed that a purchase succeeded.
	 *
	 * @param productIdentifier Product identifier.
	 * @param orderIdentifier Order identifier.
	 * @param receipt Receipt.
	 * @param signature Signature.
	 */
	public static native void InvokeTransactionPurchasedDelegate(String productIdentifier, String orderIdentifier, String receipt, String signature);

	/**
	 * Callback for unity to be informed that a purchase restoring succeeded.
	 *
	 * @param productIdentifier Product identifier.
	 * @param orderIdentifier Order identifier.
	 * @param receipt Receipt.
	 * @param signature Signature.
	 */
	public static native void InvokeTransactionRestoredDelegate(String productIdentifier, String orderIdentifier, String receipt, String signature);

	/**
	 * Callback for unity to be informed that a purchase restoring succeeded.
	 *
	 * @param restoredCount Number of restored products.
	 */
	public static native void InvokeRestoreSucceededDelegate(int restoredCount);

	/**
	 * Callback for unity to be informed that a purchase restoring failed.
	 *
	 * @param errorMessage Error message returned by restoring.
	 */
	public static native void InvokeRestoreFailedDelegate(String errorMessage);

	/**
	 * Callback for unity to be informed that a transaction (purchase or restoring) failed.
	 *
	 * @param error Error message returned by billing.
	 * @param state State in which the transaction failed.
	 * @param code Error code.
	 */
	public static native void InvokeTransactionFailedDelegate(String error, String state, int code);

	/**
	 * Callback for unity to be informed that a transaction (purchase or restoring) finishing succeeded.
	 */
	public static native void InvokeFinishTransactionSucceededDelegate();

	/**
	 * Callback for unity to be informed that a transaction (purchase or restoring) finishing failed.
	 * 
	 * @param errorMessage Error message returned by billing.
	 */
	public static native void InvokeFinishTransactionFailedDelegate(String errorMessage);
	
	//////////////////////////////////
    // Public methods
	//////////////////////////////////
	
	/**
	 * Initializes the Billing Helper plugin.
	 * 
	 * @param mainActivity Unity main android.app.Activity.
	 * @param purchasingKey Google Play base64EncodedPublicKey.
	 */
	public void setupBilling(Activity mainActivity, String purchasingKey, boolean logging)
	{
		_Activity = mainActivity;
		_Logging = logging;
		_BillingHelper = new IabHelper(mainActivity, purchasingKey);

		_BillingHelper.startSetup
		(
			new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isSuccess())
					{
						InvokeInitializationSucceededDelegate();
					}
					else
					{
						InvokeInitializationFailedDelegate(result.getMessage());
					}
				}
			}
		);
	}
	
	/**
	 * Disposes the In-App Billing helper.
	 */
	public void closeBilling()
	{
		if (_BillingHelper != null)
		{
			_BillingHelper.dispose();
		}
		
		// After closing, setupBilling must run again before any other billing call.
		_BillingHelper = null;
	}

	/**
	 * Requests the details of the given products and reports pending purchases of consumable products.
	 * 
	 * @param consumableProductIdentifiers Array containing the identifiers of the consumable products.
	 * @param nonconsumableProductIdentifiers Array containing the identifiers of the non-consumable products.
	 */
	public void requestProducts(String[] consumableProductIdentifiers, String[] nonconsumableProductIdentifiers)
	{
		// Both arrays are kept because consumeProduct and restorePurchases read them later.
		_ConsumableProductIdentifiers = consumableProductIdentifiers;
		_NonconsumableProductIdentifiers = nonconsumableProductIdentifiers;
		
		// Fill product list.
		String[] allProductIdentifiers = Arrays.copyOf(consumableProductIdentifiers, consumableProductIdentifiers.length + nonconsumableProductIdentifiers.length);
		// Consumables come first, then non-consumables. For example, [a,b] and [c] give [a,b,c].
		// The index order here is the order of the array sent to Unity.
		System.arraycopy(nonconsumableProductIdentifiers, 0, allProductIdentifiers, consumableProductIdentifiers.length, nonconsumableProductIdentifiers.length);
		
		// This relies on setupBilling having set _Activity and _BillingHelper.
		_Activity.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Passing true asks for product details as well as owned purchases.
					_BillingHelper.queryInventoryAsync
					(
						true,
						new ArrayList<String>(Arrays.asList(allProductIdentifiers)),
						new IabHelper.QueryInventoryFinishedListener()
						{
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inventory)
							{
								if (!result.isFailure())
								{
									// Get billing results.
									MarketProduct[] marketProducts = new MarketProduct[allProductIdentifiers.length];
									SkuDetails skuDetails;
									
									for (int i = 0; i < allProductIdentifiers.length; i++)
									{
										skuDetails = inventory.getSkuDetails(allProductIdentifiers[i]);
										
										// If any single identifier has no details, the whole
										// report fails. Unity never receives a partial list.
										if (skuDetails == null)
										{
											InvokeProductFailedDelegate();
											logMessage("Query inventory failed for identifier [" + allProductIdentifiers[i] + "].");
											return;
										}
										
										marketProducts[i] = new MarketProduct();
										marketProducts[i].ProductIdentifier = allProductIdentifiers[i];
										marketProducts[i].LocalizedTitle = skuDetails.getTitle();
										marketProducts[i].LocalizedDescription = skuDetails.getDescription();
										marketProducts[i].LocalizedPrice = skuDetails.getPrice();
										// The value stays in micros and is not scaled. For
										// example, a price of 1.99 arrives as 1990000.
										marketProducts[i].Price = skuDetails.getPriceAmountMicros();
										marketProducts[i].PriceLocale = skuDetails.getPriceCurrencyCode();
									}
									
									// Notify Unity.
									InvokeProductReceivedDelegate(marketProducts);
									
									// Report pending purchases of consumable products.
									for (int i = 0; i < consumableProductIdentifiers.length; i++)
									{
										// Owned consumables are reported after the product list,
										// so Unity receives the products before these purchases.
										Purchase pendingPurchase = inventory.getPurchase(consumableProductIdentifiers[i]);
										
										if (pendingPurchase != null)
										{
											InvokeTransactionPurchasedDelegate(pendingPurchase.getSku(), pendingPurchase.getOrderId(), pendingPurchase.getOriginalJson(), pendingPurchase.getSignature());
										}
									}
								}
								else
								{
									InvokeProductFailedDelegate();
									logMessage("Query inventory failed with error [" + result.getMessage() + "].");
								}
							}
						}
					);
				}
			}
		);
	}
	
	/**
	 * Initiates a purchase operation for the given product identifier.
	 * 
	 * @param productIdentifier Product identifier to purchase.
	 */
	public void purchaseProduct(String productIdentifier)
	{
        // The flag is set here and not cleared in this class.
        PurchaseSending = true ;
		Intent intent = new Intent(UnityPlayer.currentActivity, PurchaseActivity.class);
		intent.putExtra("productIdentifier", productIdentifier);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	/**
	 * Consumes a product that was purchased but was not fulfilled yet.
	 * 
	 * @param productIdentifier Product identifier to be consumed.
	 */
	public void consumeProduct(final String productIdentifier)
	{
		_Activity.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
				    boolean  consumable = true ;
		            Log.d( "PurchasingManager" ,  "consumeProduct product id " + productIdentifier  ) ;
		            // The loop stops at the first matching non-consumable identifier.
		            for ( int i = 0 ; i  <  _NonconsumableProductIdentifiers.length  &&  consumable ; i ++ )
		            {
		                Log.d( "PurchasingManager" ,  "consumeProduct _NonconsumableProductIdentifiers id " + _NonconsumableProductIdentifiers[i] ) ;
		                consumable = !_NonconsumableProductIdentifiers[i].equals(productIdentifier) ;
		            }
		            Log.d( "PurchasingManager" , "consumeProduct after" ) ;
		            if ( consumable )
		            {
		    			// Passing false queries owned purchases only, without product details.
		    			_BillingHelper.queryInventoryAsync
		    			(
		    				false,
		    				new IabHelper.QueryInventoryFinishedListener()
		    				{
		    					@Override
		    					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		    					{
		    						if (result.isFailure())
		    						{
		    							InvokeFinishTransactionFailedDelegate(result.getMessage());
		    							logMessage("Consume product failed with error [" + result.getMessage() + "].");
		    						}
		    						else
		    						{
		    							_BillingHelper.consumeAsync
		    							(
		    								inventory.getPurchase(productIdentifier),
		    								new IabHelper.OnConsumeFinishedListener()
		    								{
		    									@Override
		    									public void onConsumeFinished(Purchase purchase, IabResult result)
		    									{
		    										if (result.isFailure())
		    										{
		    											InvokeFinishTransactionFailedDelegate(result.getMessage());
		    											logMessage("Consume product failed with error [" + result.getMessage() + "].");
		    										}
		    										else
		    										{
		    											// Success is only logged. No delegate is called for
		    											// Unity.
		    											logMessage("Consume product succeeded for identifier [" + productIdentifier + "].");
		    										}
		    									}
		    								}
		    							);
		    						}
		    					}
		    				}
		    			);
		            }
		            else
		            {
		                // Non-consumables are left unconsumed, so they stay owned and can be
		                // restored.
		                logMessage("Consume product not required for non-consumable identifier [" + productIdentifier + "].");
		            }
				}
			}
		);
	}
	
	/**
	 * Restores purchases performed by the user in any device associated to the given Google Play account.
	 */
	public void restorePurchases()
	{
		_Activity.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					_BillingHelper.queryInventoryAsync
					(
						false,
						new IabHelper.QueryInventoryFinishedListener()
						{
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inventory)
							{
								if (result.isFailure())
								{
									InvokeRestoreFailedDelegate(result.getMessage());
									logMessage("Restore products failed with error [" + result.getMessage() + "].");
								}
								else
								{
									int restoredCount = 0;
									Purchase purchase;
									
									// Only non-consumable identifiers are restored. Consumables
									// are reported through requestProducts instead.
									for (int i = 0; i < _NonconsumableProductIdentifiers.length; i++)
									{
										purchase = inventory.getPurchase(_NonconsumableProductIdentifiers[i]);
										
										if (purchase != null)
										{
											InvokeTransactionRestoredDelegate(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
											restoredCount++;
										}
									}
                                    // This is called even when nothing was restored, in which case
                                    // the count is 0.
                                    InvokeRestoreSucceededDelegate(restoredCount);
								}
							}
						}
					);
				}
			}
		);
	}
	
	/**
	 * Gets the In-App Billing helper.
	 *
	 * @return Returns the In-App Billing helper.
	 */
	public IabHelper getBillingHelper()
	{
		return _BillingHelper;
	}
	
	//////////////////////////////////
    // Private methods
	//////////////////////////////////
	
	private void logMessage(String message)
	{
		// When logging was turned off in setupBilling, nothing is written to the log.
		if (_Logging)
		{
			Log.d("PurchasingManager", message);
		}
	}
}
