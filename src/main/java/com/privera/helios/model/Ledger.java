package com.privera.helios.model;

import java.util.List;

/** The body of PUT /streams/{appId}/events: the events to put into the app's stream. */
public class Ledger
{
	private List<LedgerEventsItem> events;

	public List<LedgerEventsItem> getEvents() { return events; }

	public void setEvents(List<LedgerEventsItem> events) { this.events = events; }
}
