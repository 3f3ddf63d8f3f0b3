/*
 * Holds four user identifiers as strings, each with a getter and a setter; each stays null until
 * set, and the setters store values unchecked, so empty strings and nulls are kept as given.
 */
package com.privera.helios.model;

/** The user's ids in other systems. */
public class LedgerEventsItemEventParamsUser
{
	private String kochavaId;
	private String googleId;
	private String facebookId;
	private String email;

	public String getKochavaId() { return kochavaId; }

	public void setKochavaId(String kochavaId) { this.kochavaId = kochavaId; }

	public String getGoogleId() { return googleId; }

	public void setGoogleId(String googleId) { this.googleId = googleId; }

	public String getFacebookId() { return facebookId; }

	public void setFacebookId(String facebookId) { this.facebookId = facebookId; }

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }
}
