package com.privera.helios.model;

/** A change of a balance: its type, name, delta and the new balance. */
public class LedgerEventsItemEventParamsTransactionsItem
{
	private String type;
	private String name;
	private Integer delta;
	private Integer balance;

	public void setType(String type) { this.type = type; }

	public void setName(String name) { this.name = name; }

	public void setDelta(Integer delta) { this.delta = delta; }

	public void setBalance(Integer balance) { this.balance = balance; }
}
