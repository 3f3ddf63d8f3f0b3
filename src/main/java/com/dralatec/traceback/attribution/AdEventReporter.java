package com.dralatec.traceback.attribution;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles sending Ad events and build the JSON data.
 */
public final class AdEventReporter {
    private final AdTracker sender;

    public AdEventReporter(AdTracker sender) {
        this.sender = sender;
    }

    public final void reportAdEvent(Object adObject, Advertising.AdType type, String provider) {
        // Two separate JSON objects are built, so the displayed and impression callbacks never
        // share one instance, and displayed is always sent first.
        sender.onAdDisplayed(buildAdInfo(adObject, type));
        sender.onAdImpression(buildEventJson(adObject, type, provider));
    }

    public final void reportAdDisplay(Object callbackObject, Advertising.AdType adType, String provider) {
        sender.onAdStarted(buildEventJson(callbackObject, adType, provider));
    }

    public final void reportAdLoad(Object callbackObject, Advertising.AdType adType, String provider) {
        sender.onAdLoaded(buildEventJson(callbackObject, adType, provider));
    }

    /**
     * Builds the JSON information of the Ad related to the callback.
     *
     * @param adObject the Ad object often related to the callback object.
     * @param type     the AdType related to the callback.
     * @return JSON object representing the Ad information from the callback.
     */
    private static JSONObject buildAdInfo(Object adObject, Advertising.AdType type) {
        JSONObject jsonObject = new JSONObject();

        try {
            // A null adObject throws NullPointerException here, which the JSONException handler
            // does not catch. Equal hash codes give the same hex id, so events for one object can
            // be matched.
            jsonObject.put(StringTable.encodedText38, Integer.toHexString(adObject.hashCode()));
            // A null type is passed as a null value, and org.json's put then removes the key
            // instead of storing it.
            jsonObject.put(StringTable.encodedText36, type != null ? type.getValue() : null);
            jsonObject.put(StringTable.encodedText20, decodeString(new int[]{-1824206113, -359566629, -738479432, -2115252161, 1480123071, 1895808178}, 10).intern());
        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled object is still returned.
            LogUtils.LogError(decodeString(new int[]{-1243576108, -715842236, -1351293661, -1310341919, -572446166, -395822676, 719431492, 722299333, 87576893, 678105986, -1411744683, -1456148105, -2071500725, -579667927, -382113023, 379251926, -61411297, 1317315910}, 33).intern(), decodeString(new int[]{925904660, 2023170581, -583118215, -1126246705, -2050138164, -939566576, -1769904398, -2077946325, 1260057251, 1572185307, -1061206874, -338125019, 2079604167, 2124300875}, 25).intern(), e);
        }

        return jsonObject;
    }

    /**
     * Builds the JSON information of the Ad related to the callback with extra custom data.
     *
     * @param adObject the Ad object often related to the callback object.
     * @param type     the AdType related to the callback.
     * @param provider the name of the provider.
     * @return JSON object representing the Ad information from the callback with the provider
     * and the advertiser id type added.
     */
    private static JSONObject buildEventJson(Object adObject, Advertising.AdType type, String provider) {
        // The result starts from buildAdInfo, so it carries every ad info key plus the provider
        // and advertiser id type.
        JSONObject jsonObject = buildAdInfo(adObject, type);

        try {
            jsonObject.put(StringTable.encodedText50, provider);
            jsonObject.put(StringTable.encodedText49, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(new int[]{-1243576108, -715842236, -1351293661, -1310341919, -572446166, -395822676, 719431492, 722299333, 87576893, 678105986, -1411744683, -1456148105, -2071500725, -579667927, -382113023, 379251926, -61411297, 1317315910}, 33).intern(), decodeString(new int[]{925904660, 2023170581, -583118215, -1126246705, -2050138164, -939566576, -425607431, 1514362541, -1283430078, 50874508, 417741185, 2026933856, -1061206874, -338125019, 2079604167, 2124300875}, 29).intern(), e);
        }

        return jsonObject;
    }

    // The string key words.
    private static int[] keyWords = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Each pair of ints holds four chars that are run through the block cipher with the key words.
    private static String decodeString(int[] encoded, int length) {
        char[] chars = new char[4];
        // Each int holds two chars, high 16 bits then low 16, so 6 ints give 12 chars. The length
        // argument must not exceed this; a length of 10 keeps the first 10 chars.
        char[] text = new char[encoded.length << 1];
        // The cipher works on a copy, so any change it makes to the keys leaves keyWords the same
        // for later calls.
        int[] keys = keyWords.clone();

        // The encoded array must have an even length, or encoded[index + 1] goes out of bounds.
        for (int index = 0; index < encoded.length; index += 2) {
            // The cast to char keeps only the low 16 bits, so the shift selects the high half.
            chars[0] = (char) (encoded[index] >> 16);
            chars[1] = (char) encoded[index];
            chars[2] = (char) (encoded[index + 1] >> 16);
            chars[3] = (char) encoded[index + 1];
            CharBlockCipher.encryptBlock(chars, keys, false);
            text[index << 1] = chars[0];
            text[(index << 1) + 1] = chars[1];
            text[(index << 1) + 2] = chars[2];
            text[(index << 1) + 3] = chars[3];
        }

        return new String(text, 0, length);
    }
}
