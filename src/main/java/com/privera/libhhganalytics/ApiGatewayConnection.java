/*
 * Keeps the process-wide analytics session state (app, user and session ids) and a ledger of
 * pending events, and hands them to EventCache for delivery through a lazily built HeliosClient.
 * getInstance creates the single shared instance on first use, after initializing EventCache.
 * addEvent appends events to the ledger, putRecords forwards it once it reaches the configured
 * size, and flushCache forwards it regardless and then flushes the cache. The client is built once
 * with the API key set at that moment, so setApiKey must run before the first getClient call.
 */
package com.privera.libhhganalytics;

import android.content.Context;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.privera.helios.HeliosClient;
import com.privera.helios.model.Ledger;
import com.privera.helios.model.LedgerEventsItem;

import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class ApiGatewayConnection
{
	private static final Logger LOGGER = Logger.getLogger(ApiGatewayConnection.class.getName());
	private static ApiGatewayConnection heliosApiConnection = null;
	private static HeliosClient client = null;
	
	private static String apiKey = "";
	
	/**
	 * Minimum number of ledger events before putRecords forwards them; with the default of 1,
	 * every call with at least one event sends.
	 */
	private static int iLedgerMaxSize = 1;

	private Ledger ledger = new Ledger();

	private String appId = "";
	private String userId = "";
	private String sessionId = "";

	private ApiGatewayConnection()
	{
	}

	// Lazily creates the shared instance
	static ApiGatewayConnection getInstance()
	{
		if(heliosApiConnection == null)
		{
			// EventCache is initialized before the instance exists; a nonzero status is only
			// logged, and the instance is still created.
			int iStatus = EventCache.initialize();
			if(iStatus != 0)
			{
				LOGGER.log(Level.SEVERE, "Error: Failed to initialize event cache: "+iStatus);
			}
			heliosApiConnection = new ApiGatewayConnection();
		}
		return heliosApiConnection;
	}
	
	static void configureSystem(int[] aiParameters)
	{
		// Fourth parameter is treated as ledger max transaction size
		if(aiParameters != null && 4 <= aiParameters.length)
		{
			// A value of -1 keeps the current threshold; for example {a, b, c, 10} sets it to 10,
			// and a shorter array leaves it unchanged but is still passed whole to EventCache.
			if(-1 != aiParameters[3])
			{
				iLedgerMaxSize = aiParameters[3];
			}
		}
		EventCache.configureSystem(aiParameters);
	}
	
	void setApplicationContext(Context oContext)
	{
		LOGGER.log(Level.INFO, "Initializing API Gateway.");
		
		EventCache.setApplicationContext(oContext);
	}

	void clearApiGatewayConnection()
	{
		// Swaps in a fresh instance with empty ids and a new ledger; the static key, client and
		// threshold survive.
		heliosApiConnection = new ApiGatewayConnection();
	}

	static void setApiKey(String apiKey)
	{
		ApiGatewayConnection.apiKey = apiKey;
	}

	static String getApiKey()
	{
		return ApiGatewayConnection.apiKey;
	}

	void setAppId(String appId)
	{
		this.appId = appId != null ? appId : "";
	}

	String getAppId()
	{
		return this.appId;
	}

	void setUserId(String userId)
	{
		this.userId = userId != null ? userId : "";
	}

	String getUserId()
	{
		return this.userId;
	}

	void createSessionId()
	{
		this.sessionId = UUID.randomUUID().toString();
		
		if(this.sessionId == null)
		{
			this.sessionId = "";
		}
	}

	void clearSessionId()
	{
		this.sessionId = "";
	}

	String getSessionId()
	{
		return this.sessionId;
	}

	HeliosClient getClient()
	{
		if(client == null)
		{
			// Built only once, so later setApiKey calls do not reach the cached client.
			ApiClientFactory factory = new ApiClientFactory();
			factory.apiKey(getApiKey());
			client = factory.build(HeliosClient.class);
		}
		return client;
	}

	Ledger getLedger()
	{
		return this.ledger;
	}

	void putRecords()
	{
		if(this.ledger != null && this.ledger.getEvents() != null)
		{
			LOGGER.log(Level.SEVERE, "Putting records: "+this.ledger.getEvents().size()+"/"+ApiGatewayConnection.iLedgerMaxSize);
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Error: Putting records with invalid ledger: "+this.ledger);
		}
		// Only pass events to the endpoint and cache if we have at least iLedgerMaxSize events stored
		if((this.ledger.getEvents() != null) && (ApiGatewayConnection.iLedgerMaxSize <= ledger.getEvents().size()))
		{
			final int iStatus = EventCache.processEvents(getClient(), getAppId(), this.ledger);
			if(iStatus != 0)
			{
				LOGGER.log(Level.SEVERE, "Error: Failed to put records: "+iStatus);
			}
		}
	}

	void flushCache()
	{
		// Unlike putRecords, this forwards the ledger without checking the size threshold.
		int	iStatus = EventCache.processEvents(getClient(), getAppId(), this.ledger);
		if(iStatus != 0)
		{
			LOGGER.log(Level.SEVERE, "Error: Failed to put records in flushCache(): "+iStatus);
		}
		iStatus = EventCache.flushCache(getClient(), getAppId());
		if(iStatus != 0)
		{
			LOGGER.log(Level.SEVERE, "Error: Failed to flush event cache: "+iStatus);
		}
	}

	void addEvent(Event event)
	{
		List<LedgerEventsItem> eventList = this.ledger.getEvents();

		if(eventList == null)
		{
			// The first event creates the list, and setEvents stores it back into the ledger.
			eventList = new Vector<LedgerEventsItem>();
		}

		eventList.add(event);

		this.ledger.setEvents(eventList);
	}
	
}
