package com.privera.helios.model;

/** One record of a ledger: the event and the key that picks its partition. */
public class LedgerEventsItem
{
	private String partitionKey;
	private LedgerEventsItemEvent event;

	public LedgerEventsItemEvent getEvent() { return event; }

	public void setEvent(LedgerEventsItemEvent event) { this.event = event; }

	public void setPartitionKey(String partitionKey) { this.partitionKey = partitionKey; }
}
