// Stand-in for the Audience Network SDK's native ad listener (an ad service): the integration only checks that it loads.
package com.facebook.ads;

public interface NativeAdListener extends AdListener
{
}
