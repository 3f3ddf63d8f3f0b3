// Stand-in for the Audience Network SDK's version class (an ad service): the integration reads its String field.
package com.facebook.ads.internal.settings;

public class AdSdkVersion
{
	public static final String BUILD = "5.0.0";
}
