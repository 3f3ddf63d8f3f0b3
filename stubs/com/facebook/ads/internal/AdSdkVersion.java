// Stand-in for the Audience Network SDK's older version class (an ad service): the integration falls back to it when
// settings.AdSdkVersion is missing; this stand-in keeps its version there, so this one holds none.
package com.facebook.ads.internal;

public class AdSdkVersion
{
}
