package com.privera.helios.model;

/** An attribution of an event; events are sent with an empty list of them. */
public class LedgerEventsItemEventAttributionsItem
{
}
