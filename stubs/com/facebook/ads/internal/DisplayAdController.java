// Stand-in for the Audience Network SDK's display ad controller (an ad service): the integration only tests objects
// against this type; no stand-in ad holds one.
package com.facebook.ads.internal;

public class DisplayAdController
{
}
