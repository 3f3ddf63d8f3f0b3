package com.privera.helios;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.Ledger;

/** The Helios API as its client calls it; ApiClientFactory.build(HeliosClient.class) makes the client. */
public interface HeliosClient
{
	/** Puts the ledger's events into the app's event stream; the answer has one record per event, in order. */
	@Operation(path = "/streams/{appId}/events", method = "PUT")
	KinesisRecordsResponse streamsAppIdEventsPut(@Parameter(name = "appId", location = "path") String appId, Ledger body);
}
