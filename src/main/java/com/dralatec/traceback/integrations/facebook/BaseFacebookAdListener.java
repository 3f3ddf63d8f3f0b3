package com.dralatec.traceback.integrations.facebook;

import android.text.TextUtils;

import com.facebook.ads.internal.DisplayAdController;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFacebookAdListener extends ConnectorAdListener {
    private static char[] table = {};
    private static int seedA = 0;
    private static long seedC = -5628197239410674692L;
    private static int seedB = 1;

    Map<String, JSONObject> cache = new HashMap<>();

    static String extractMatchingStringOf(BaseFacebookAdListener listener, Object obj) {
        int i = seedB + 83;
        seedA = i % 128;
        String result;
        switch (i % 2 != 0 ? 92 : 40) {
            case 92:
                {
                    result = listener.extractMatchingString(obj);
                    int i1 = 41 / 0;
                    break;
                }
            default:
                result = listener.extractMatchingString(obj);
                break;
        }
        return result;
    }

    BaseFacebookAdListener(DralatecConnector dralatecConnector) {
        super(dralatecConnector);
    }

    final JSONObject buildAdEvent(JSONObject event, Advertising.AdType adType, String placementId) {
        JSONObject copy = getAgent().copyJSONObject(event);
        Integer adTypeValue = null;
        try {
            copy.put(decodeString('\u0000', 0, 11).intern(), placementId);
            String adTypeKey = ConnectorAdListener.EVENT_KEY_AD_TYPE;
            if (adType != null) {
                int i = seedB + 121;
                seedA = i % 128;
                if (i % 2 != 0) {
                }
                adTypeValue = adType.getValue();
                int i3 = seedB + 25;
                seedA = i3 % 128;
                switch (i3 % 2 != 0 ? 75 : 64) {
                    case 75:
                        break;
                    default:
                        break;
                }
            }
            copy.put(adTypeKey, adTypeValue);
            copy.put(ConnectorAdListener.EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            copy.put(ConnectorAdListener.EVENT_KEY_IV, decodeString('\ub92e', 11, 5).intern());
            copy.put(ConnectorAdListener.EVENT_KEY_SIV, getConnector().getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u0000', 16, 25).intern(),
                    new StringBuilder().append(decodeString('\u0000', 41, 27).intern()).append(e.getLocalizedMessage()).toString());
        }
        return copy;
    }

    static boolean isValidUrl(String url) {
        boolean result = true;
        int i = seedB + 43;
        seedA = i % 128;
        if (i % 2 != 0) {
            boolean isEmpty = TextUtils.isEmpty(url);
            ((BaseFacebookAdListener) null).superHashCode();
            if (isEmpty) {
                return false;
            }
        } else {
            switch (!TextUtils.isEmpty(url) ? 74 : 86) {
                case 86:
                    return false;
                default:
                    break;
            }
        }
        switch (!url.startsWith(decodeString('\u4325', 68, 12).intern()) ? 1 : 0) {
            case 1:
                {
                    int i1 = seedA + 1;
                    seedB = i1 % 128;
                    if (i1 % 2 == 0 ? url.startsWith(decodeString('\u0000', 90, 63).intern()) : url.startsWith(decodeString('\u0000', 80, 16).intern())) {
                        break;
                    }
                    return false;
                }
            default:
                break;
        }
        if (!isDecodedAdUrl(url)) {
            int i1 = seedB + 71;
            seedA = i1 % 128;
            if (i1 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            return result;
        }
        return false;
    }

    static boolean isDecodedAdUrl(String url) {
        boolean result = false;
        int i = seedB + 79;
        seedA = i % 128;
        if (i % 2 != 0) {
        }
        try {
            url = URLDecoder.decode(url, decodeString('\u0000', 96, 5).intern());
        } catch (Exception ignored) {
            // keep the undecoded value
        }
        switch (!TextUtils.isEmpty(url) ? 1 : 0) {
            case 0:
                break;
            default:
                {
                    int i1 = seedB + 33;
                    seedA = i1 % 128;
                    if (i1 % 2 != 0) {
                    }
                    switch (!url.startsWith(decodeString('\ua4cb', 101, 58).intern()) ? 42 : 10) {
                        case 10:
                            break;
                        default:
                            {
                                int i2 = seedB + 69;
                                seedA = i2 % 128;
                                if (i2 % 2 != 0) {
                                    switch (url.startsWith(decodeString('\u0000', 8944, 104).intern()) ? 0 : 1) {
                                        case 1:
                                            return result;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (!url.startsWith(decodeString('\u0000', 159, 59).intern())) {
                                    return result;
                                }
                                break;
                            }
                    }
                    result = true;
                    break;
                }
        }
        return result;
    }

    final String scanPlacementId(Object obj) {
        BaseFacebookAdListener listener = this;
        ObjectField objectField = getAgent().getObjectField(obj, new ObjectFieldChecker() {
            @Override
            public final boolean check(ObjectField field) {
                return field.getValue() != null && BaseFacebookAdListener.extractMatchingStringOf(listener, field.getValue()) != null;
            }
        }, new FieldGetter() {
            @Override
            public final Field[] get(Object target) {
                return target.getClass().getDeclaredFields();
            }
        }, Arrays.asList(new String[]{decodeString('\u09af', 218, 13).intern()}), 4);
        String str;
        switch (objectField != null ? 40 : 29) {
            case 29:
                str = null;
                break;
            default:
                {
                    int i = seedA + 67;
                    seedB = i % 128;
                    switch (i % 2 == 0 ? 0 : 1) {
                        case 0:
                            {
                                str = extractMatchingString(objectField.getValue());
                                int length = ((Object[]) null).length;
                                return str;
                            }
                        default:
                            str = extractMatchingString(objectField.getValue());
                            return str;
                    }
                }
        }
        return str;
    }

    private String extractMatchingString(Object obj) {
        String pattern = decodeString('\u0000', 231, 12).intern();
        try {
            if (!DisplayAdController.class.isInstance(obj)) {
                return null;
            }
            int i = seedA + 95;
            seedB = i % 128;
            String firstString;
            if (i % 2 == 0) {
                firstString = getAgent().getFirstString(obj, pattern);
                int length = ((Object[]) null).length;
            } else {
                firstString = getAgent().getFirstString(obj, pattern);
            }
            return firstString;
        } catch (NoClassDefFoundError ignored) {
            // DisplayAdController is not available; treat the value as a plain string
        }
        if (String.class.isInstance(obj)) {
            String str = (String) obj;
            switch (Pattern.compile(pattern).matcher(str).matches() ? 99 : 38) {
                case 99:
                    {
                        int i3 = seedA + 17;
                        seedB = i3 % 128;
                        switch (i3 % 2 == 0 ? 41 : 30) {
                            case 30:
                                return str;
                            default:
                                {
                                    ((BaseFacebookAdListener) null).superHashCode();
                                    return str;
                                }
                        }
                    }
                default:
                    break;
            }
        }
        return null;
    }

    // Decodes an obfuscated string constant from the table.
    private static String decodeString(char mask, int start, int length) {
        int index = 0;
        char[] chars = new char[length];
        int i3 = seedB + 119;
        seedA = i3 % 128;
        switch (i3 % 2 != 0 ? 1 : 0) {
            default:
                while (true) {
                    switch (index < length ? 17 : 60) {
                        case 17:
                            {
                                int i5 = seedB + 91;
                                seedA = i5 % 128;
                                switch (i5 % 2 != 0 ? 20 : 59) {
                                    case 20:
                                        chars[index] = (char) (table[start >>> index] % (index * seedC) | mask);
                                        index += 89;
                                        continue;
                                    default:
                                        chars[index] = (char) (table[start + index] ^ index * seedC ^ mask);
                                        index++;
                                        continue;
                                }
                            }
                        default:
                            return new String(chars);
                    }
                }
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
