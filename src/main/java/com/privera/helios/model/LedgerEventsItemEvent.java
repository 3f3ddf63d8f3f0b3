/*
 * A mutable bean for one event: every field starts null and is filled through setters, and only
 * the time and the parameters can be read back through getters. Each setter stores the reference
 * it is given, so a list or params object passed in stays shared with the caller.
 */
package com.privera.helios.model;

import java.math.BigDecimal;
import java.util.List;

/** An analytics event: its ids, name, instance, time (ms) and parameters. */
public class LedgerEventsItemEvent
{
	private String version;
	/**
	 * Held as a BigDecimal, so a millisecond timestamp keeps exact integer precision whatever its
	 * size.
	 */
	private BigDecimal time;
	private String appId;
	private String userId;
	private String sessionId;
	private String eventId;
	private String name;
	private String instance;
	private List<LedgerEventsItemEventAttributionsItem> attributions;
	private LedgerEventsItemEventParams params;

	public void setVersion(String version) { this.version = version; }

	public BigDecimal getTime() { return time; }

	public void setTime(BigDecimal time) { this.time = time; }

	public void setAppId(String appId) { this.appId = appId; }

	public void setUserId(String userId) { this.userId = userId; }

	public void setSessionId(String sessionId) { this.sessionId = sessionId; }

	public void setEventId(String eventId) { this.eventId = eventId; }

	public void setName(String name) { this.name = name; }

	public void setInstance(String instance) { this.instance = instance; }

	public void setAttributions(List<LedgerEventsItemEventAttributionsItem> attributions) { this.attributions = attributions; }

	public LedgerEventsItemEventParams getParams() { return params; }

	public void setParams(LedgerEventsItemEventParams params) { this.params = params; }
}
