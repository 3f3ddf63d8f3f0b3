package com.privera.libhhganalytics;

import com.privera.helios.model.LedgerEventsItem;
import com.privera.helios.model.LedgerEventsItemEvent;
import com.privera.helios.model.LedgerEventsItemEventAttributionsItem;
import com.privera.helios.model.LedgerEventsItemEventParams;
import com.privera.helios.model.LedgerEventsItemEventParamsDevice;
import com.privera.helios.model.LedgerEventsItemEventParamsPurchasesItem;
import com.privera.helios.model.LedgerEventsItemEventParamsTransactionsItem;
import com.privera.helios.model.LedgerEventsItemEventParamsUser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * One analytics event built from the shared connection's current ids; the add methods fill its
 * params and return this for chaining.
 */
class Event extends LedgerEventsItem
{
	private static final String BALANCE_TYPE_REGULAR = "regular_balance";
	private static final String BALANCE_TYPE_PREMIUM = "premium_balance";
	private static final String BALANCE_TYPE_SCORE = "score_balance";
	private static final String TRANSACTION_CURRENCY_REGULAR = "regular_change";
	private static final String TRANSACTION_CURRENCY_PREMIUM = "premium_change";
	private static final String TRANSACTION_SCORE = "score_change";

	Event(String sVersion, String sEventName, String sEventInstance, LedgerEventsItemEventParamsDevice oDevice,
			LedgerEventsItemEventParamsUser oUser)
	{
		// Default checks for null
		if(sVersion == null)
		{
			sVersion = "";
		}
        if(sEventName == null)
		{
			sEventName = "";
		}
        if(sEventInstance == null)
		{
			sEventInstance = "";
		}
		
		// Timestamp
		BigDecimal timestamp = BigDecimal.valueOf(System.currentTimeMillis());
		
		// Get App Id
		final String sAppId = ApiGatewayConnection.getInstance().getAppId();
		
		// Get User Id
		final String sUserId = ApiGatewayConnection.getInstance().getUserId();
		
		// Create a new event id for this event
		String sEventId = UUID.randomUUID().toString();
		if(sEventId == null)
		{
			sEventId = "";
		}
		
		// Empty when createSessionId() has not run or clearSessionId() was called since.
		final String sSessionId = ApiGatewayConnection.getInstance().getSessionId();
		
		Vector<LedgerEventsItemEventAttributionsItem> attributions = new Vector<LedgerEventsItemEventAttributionsItem>();
		
		// Setup the event with parameters passed in
		LedgerEventsItemEvent event = new LedgerEventsItemEvent();
		event.setVersion(sVersion);
		event.setTime(timestamp);
		event.setAppId(sAppId);
		event.setUserId(sUserId);
		event.setSessionId(sSessionId);
		event.setEventId(sEventId);
		event.setName(sEventName);
		event.setInstance(sEventInstance);
		event.setAttributions(attributions);
		
		// Setup defaults to be filled in by the add methods
		event.setParams(new LedgerEventsItemEventParams());
		// A null device or user leaves that params field unset rather than empty.
		if(oDevice != null)
		{
			event.getParams().setDevice(oDevice);
		}
		if(oUser != null)
		{
			event.getParams().setUser(oUser);
		}
		
		// Assign the event to this class
		setEvent(event);
		
		// Create a md5 hash of user id for the partition key
		// The key depends only on the user id, so every event for one user, including an empty id,
		// gets the same key.
		setPartitionKey(md5(sUserId));
	}
	
	// Create a md5 hash of the string passed
	private String md5(String input)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
			// The string is encoded as US-ASCII and the length given is input.length().
			md.update(input.getBytes(Charset.forName("US-ASCII")), 0, input.length());
			byte[] magnitude = md.digest();
			BigInteger bi = new BigInteger(1, magnitude);
			// The width is twice the digest length, so a 16-byte MD5 gives "%032x" and leading
			// zero nibbles are kept.
			return String.format("%0" + (magnitude.length << 1) + "x", bi);
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Returned only when the MD5 algorithm is unavailable.
		return "d41d8cd98f0b24e980998ecf8427e";
	}

	public void record()
	{
		try
		{
			// Sending depends on the ledger threshold in putRecords(); any exception is printed
			// and not passed to the caller.
			ApiGatewayConnection.getInstance().putRecords();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public Event addParameter(String sKey, int iValue)
	{
		// Default check for key being null
		if(sKey == null)
		{
			sKey = "";
		}
		
		try
		{
			// Get existing custom number params map
			Map<String, BigDecimal> eventParamsBigDecimal = this.getEvent().getParams().getCustomNumberParams();
			
			// Create it if null
			if(eventParamsBigDecimal == null)
			{
				// The map is created lazily on first use and stored back below.
				eventParamsBigDecimal = new HashMap<>();
			}
			
			// Add to param list
			eventParamsBigDecimal.put(sKey, BigDecimal.valueOf(iValue));
			
			// Replace original custom number params map
			this.getEvent().getParams().setCustomNumberParams(eventParamsBigDecimal);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return this;
	}

	public Event addParameter(String sKey, String sValue)
	{
		// Default check for key or value being null
		if(sKey == null)
		{
			sKey = "";
		}
		if(sValue == null)
		{
			sValue = "";
		}

		try
		{
			// Get existing custom string params map
			Map<String, String> eventParamsString = this.getEvent().getParams().getCustomStringParams();
			
			// Create it if null
			if(eventParamsString == null)
			{
				// Created lazily and stored back below; a repeated key overwrites the earlier
				// string.
				eventParamsString = new HashMap<>();
			}
			
			// Add to param list
			eventParamsString.put(sKey, sValue);
			
			// Replace original custom string params map
			this.getEvent().getParams().setCustomStringParams(eventParamsString);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return this;
	}

	public Event addTransaction(String sType, String sName, int iDelta, int iBalance)
	{
		// Default check for type or name being null
		if(sType == null)
		{
			sType = "";
		}
		if(sName == null)
		{
			sName = "";
		}

		try
		{
			// Get existing transactions list
			List<LedgerEventsItemEventParamsTransactionsItem> eventParamsTransactions = this.getEvent().getParams()
					.getTransactions();
			
			// Create it if null
			if(eventParamsTransactions == null)
			{
				// Unlike the parameter maps, transactions are a list, so repeated calls add
				// entries rather than replace them.
				eventParamsTransactions = new ArrayList<>();
			}
			
			// Create a transaction item from this info
			LedgerEventsItemEventParamsTransactionsItem transactionItem = new LedgerEventsItemEventParamsTransactionsItem();
			transactionItem.setType(sType);
			transactionItem.setName(sName);
			transactionItem.setDelta(iDelta);
			transactionItem.setBalance(iBalance);
			
			// Add to transactions list
			eventParamsTransactions.add(transactionItem);
			
			// Replace original transactions list
			this.getEvent().getParams().setTransactions(eventParamsTransactions);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return this;
	}

	public Event addPurchase(String sBundle, double dRevenue, String sCurrency)
	{
		// Default check for bundle or currency being null
		if(sBundle == null)
		{
			sBundle = "";
		}
		if(sCurrency == null)
		{
			sCurrency = "";
		}

		try
		{
			// Get existing purchases list
			List<LedgerEventsItemEventParamsPurchasesItem> eventParamsPurchases = this.getEvent().getParams()
					.getPurchases();
			
			// Create if null
			if(eventParamsPurchases == null)
			{
				eventParamsPurchases = new ArrayList<>();
			}
			
			// Create purchase item with passed in parameters
			LedgerEventsItemEventParamsPurchasesItem purchasesItem = new LedgerEventsItemEventParamsPurchasesItem();
			purchasesItem.setBundle(sBundle);
			// BigDecimal.valueOf takes the double's shortest decimal form, so 0.1 stays 0.1.
			purchasesItem.setRevenue(BigDecimal.valueOf(dRevenue));
			purchasesItem.setCurrency(sCurrency);
			
			// Add purchases item to purchases list
			eventParamsPurchases.add(purchasesItem);
			
			// Replace original purchases list
			this.getEvent().getParams().setPurchases(eventParamsPurchases);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return this;
	}

	public Event addScoreChange(int iDelta, int iNewBalance)
	{
		// Score, premium and regular changes go into the custom number params, not the
		// transactions list, so calling one twice overwrites its delta and balance.
		return addParameter(TRANSACTION_SCORE, iDelta).addParameter(BALANCE_TYPE_SCORE, iNewBalance);
	}

	public Event addPremiumCurrencyChange(int iDelta, int iNewBalance)
	{
		return addParameter(TRANSACTION_CURRENCY_PREMIUM, iDelta).addParameter(BALANCE_TYPE_PREMIUM, iNewBalance);
	}

	public Event addRegularCurrencyChange(int iDelta, int iNewBalance)
	{
		return addParameter(TRANSACTION_CURRENCY_REGULAR, iDelta).addParameter(BALANCE_TYPE_REGULAR, iNewBalance);
	}

}
