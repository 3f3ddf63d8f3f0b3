package com.privera.helios.model;

import java.math.BigDecimal;

/** A purchase: the bundle bought, its revenue and currency. */
public class LedgerEventsItemEventParamsPurchasesItem
{
	private String bundle;
	private BigDecimal revenue;
	private String currency;

	public void setBundle(String bundle) { this.bundle = bundle; }

	public void setRevenue(BigDecimal revenue) { this.revenue = revenue; }

	public void setCurrency(String currency) { this.currency = currency; }
}
