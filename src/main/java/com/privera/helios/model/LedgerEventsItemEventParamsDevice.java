/*
 * Holds five device strings, each null until set; with no getters, values are written through
 * setters but cannot be read back through this class.
 */
package com.privera.helios.model;

/** The device an event comes from. */
public class LedgerEventsItemEventParamsDevice
{
	private String id;
	private String model;
	private String version;
	private String vendorId;
	private String adId;

	public void setId(String id) { this.id = id; }

	public void setModel(String model) { this.model = model; }

	public void setVersion(String version) { this.version = version; }

	public void setVendorId(String vendorId) { this.vendorId = vendorId; }

	public void setAdId(String adId) { this.adId = adId; }
}
