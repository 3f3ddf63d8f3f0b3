/*
 * Declares the ad callbacks, each taking a JSONObject of event data, with K for the SDK object and
 * T for the ad's content; ActivityAd passes null as K and the activity as T.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Receives the events of an ad.
 */
public interface IAdListener<K, T> {

    void onAdDisplayed(JSONObject params, K sdk, T adcontent);

    void onAdDisplayedExtra(JSONObject params, K sdk, T adcontent);

    void onAdClickedFromJs(JSONObject params, K sdk, Object jsonNav, T adcontent);

    void onAdClicked(JSONObject params, K sdk, Object activity, T adcontent);

    void onAdClosed(JSONObject params, K sdk, T adcontent);

    void onViewAttached(JSONObject params, K source, T adcontent);

    void onWebChromeClientEvent(JSONObject params, K sdk, Object activity, T adcontent);

    void onCustomEvent(JSONObject params, K sdk, T adcontent);
}
