/*
 * Groups what an event carries beyond its ids: nested device and user objects, custom values split
 * into a number map and a string map, and lists of transactions and purchases. Each field is null
 * until set, and setters keep the given reference, so later changes to a map or list passed in
 * show up here.
 */
package com.privera.helios.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** The parameters of an event: device, user, custom values, transactions and purchases. */
public class LedgerEventsItemEventParams
{
	private LedgerEventsItemEventParamsDevice device;
	private LedgerEventsItemEventParamsUser user;
	/**
	 * Custom values are keyed by parameter name; a number and a string may use the same key
	 * because they live in separate maps.
	 */
	private Map<String, BigDecimal> customNumberParams;
	private Map<String, String> customStringParams;
	private List<LedgerEventsItemEventParamsTransactionsItem> transactions;
	private List<LedgerEventsItemEventParamsPurchasesItem> purchases;

	public void setDevice(LedgerEventsItemEventParamsDevice device) { this.device = device; }

	public void setUser(LedgerEventsItemEventParamsUser user) { this.user = user; }

	public Map<String, BigDecimal> getCustomNumberParams() { return customNumberParams; }

	public void setCustomNumberParams(Map<String, BigDecimal> customNumberParams) { this.customNumberParams = customNumberParams; }

	public Map<String, String> getCustomStringParams() { return customStringParams; }

	public void setCustomStringParams(Map<String, String> customStringParams) { this.customStringParams = customStringParams; }

	public List<LedgerEventsItemEventParamsTransactionsItem> getTransactions() { return transactions; }

	public void setTransactions(List<LedgerEventsItemEventParamsTransactionsItem> transactions) { this.transactions = transactions; }

	public List<LedgerEventsItemEventParamsPurchasesItem> getPurchases() { return purchases; }

	public void setPurchases(List<LedgerEventsItemEventParamsPurchasesItem> purchases) { this.purchases = purchases; }
}
