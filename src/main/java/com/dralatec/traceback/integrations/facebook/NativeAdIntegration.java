package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

/**
 *  The agent integration for Facebook's NativeAd.
 */
final class NativeAdIntegration extends FacebookNativeAdEvents {

    private static char[] encodedChars = {};

    NativeAdIntegration(final FacebookAdsConnector connector) {
        super(connector);

        runOnMainThread(new WeakMapInstaller(this));
    }

    /**
     * Looks for a static field of type WeakHashMap, either in NativeAd itself or in the type
     * of the first Object field of NativeAd.
     *
     * @return the field of type WeakHashMap, if any, or null.
     */
    final Field findWeakMapField() throws UnsupportedEncodingException {
        try {
            // 1. Look for the field directly.
            Field f = getAgent().getFirstFieldOfType(NativeAd.class, WeakHashMap.class, Modifier.STATIC, 0);
            if (f != null) {
                return f;
            }

            // 2. Get the container of the NativeAd and look in this object.
            f = getAgent().getFirstFieldOfType(NativeAd.class, Object.class, false);
            if (f != null) {
                return getAgent().getFirstFieldOfType(f.getType(), WeakHashMap.class, Modifier.STATIC, 0);
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString(true, new int[]{}, null).intern(),
                    decodeString(true, new int[]{}, "").intern(),
                    decodeString(false, new int[]{}, "").intern(), e);
        }
        return null;
    }

    /**
     * Finds the AdListener field of a NativeAd once and caches it for later lookups.
     */
    private static Field listenerField = null;
    private Field findListenerField(NativeAd ad) {
        if (listenerField == null) {
            listenerField = getAgent().getFirstFieldOfType(ad, AdListener.class);
            if (listenerField != null) {
                listenerField.setAccessible(true);
            }
        }
        return listenerField;
    }

    /**
     * Overrides the `AdListener` field provided in the input with a wrapping `AdListener`,
     * unless it is already wrapped.
     *
     * @param nativeAd a `NativeAd` object.
     * @param listenerField the field of the nativeAd which holds the AdListener type.
     * @return true on success, false if the field could not be read or written.
     */
    final boolean wrapListener(NativeAd nativeAd, Field listenerField) throws UnsupportedEncodingException {
        try {
            AdListener adListener = (AdListener) listenerField.get(nativeAd);
            if (!(adListener instanceof AdListenerWrapper)) {
                listenerField.set(nativeAd, new AdListenerWrapper(adListener));
            }
            return true;
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString(true, new int[]{}, null).intern(),
                    decodeString(true, new int[]{}, "").intern(),
                    decodeString(false, new int[]{}, "").intern(), e);
            return false;
        }
    }

    private boolean wrapListenerByScan(NativeAd nativeAd) throws UnsupportedEncodingException {
        try {
            ObjectField listenerField = getAgent().getObjectField(nativeAd, new ObjectFieldChecker() {
                @Override
                public boolean check(ObjectField of) {
                    return of.getField().getType().equals(AdListener.class);
                }
            }, new FieldGetter() {
                @Override
                public Field[] get(Object object) {
                    return getAgent().getFields(object, true);
                }
            }, getWhitelistedFields(), 3);
            if (listenerField != null) {
                listenerField.getField().setAccessible(true);
                AdListener adListener = (AdListener) listenerField.getValue();
                if (!(adListener instanceof AdListenerWrapper)) {
                    listenerField.setValue(new AdListenerWrapper(adListener));
                }
                return true;
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString(true, new int[]{}, null).intern(),
                    decodeString(true, new int[]{}, null).intern(),
                    decodeString(false, new int[]{}, "").intern(), e);
        }
        return false;
    }

    final class AdListenerWrapper extends DelegatingAdListener {
        AdListenerWrapper(AdListener delegate) {
            super(delegate);
        }

        @Override
        public final boolean shouldReport(Ad ad) {
            return ad instanceof NativeAd;
        }
    }

    /**
     * Extracts the NativeAd from the input object.
     * @return the found NativeAd or null on failure.
     */
    NativeAd extractNativeAd(Object nativeAd) {
        if (nativeAd instanceof NativeAd) {
            return (NativeAd) nativeAd;
        } else {
            ObjectField nativeAdHolder = getAgent().getObjectField(nativeAd, new NativeAdFieldChecker(this), new AgentFieldsGetter(this), getWhitelistedFields(), 2);
            if (nativeAdHolder != null) {
                return (NativeAd) nativeAdHolder.getValue();
            } else {
                return null;
            }
        }
    }

    /**
     * Wraps the listener of the input `NativeAd` and, on success, wraps it again later on the main thread.
     */
    void wrapNativeAd(NativeAd nativeAd) throws UnsupportedEncodingException {
        boolean wrapped = false;

        Field adListenerField = findListenerField(nativeAd);
        if (adListenerField != null) {
            wrapped = wrapListener(nativeAd, adListenerField);
        } else {
            wrapped = wrapListenerByScan(nativeAd);
        }

        if (wrapped) {
            postOnMainThread(new NativeAdCheckRunnable(this, nativeAd));
        }
    }

    /**
     * Wraps the `AdListener` of the input `NativeAd`.
     */
    final boolean wrapAd(NativeAd nativeAd) throws UnsupportedEncodingException {
        Field adListenerField = findListenerField(nativeAd);
        if (adListenerField == null) {
            return wrapListenerByScan(nativeAd);
        }
        return wrapListener(nativeAd, adListenerField);
    }

    private static String decodeString(boolean reverse, int[] params, String flags) throws UnsupportedEncodingException {
        byte[] flagBytes = flags != null ? flags.getBytes("") : null;
        int start = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(encodedChars, start, chars, 0, length);
        if (flagBytes != null) {
            char[] unpacked = new char[length];
            char previous = '\0';
            for (int index = 0; index < length; index++) {
                if (flagBytes[index] == 1) {
                    unpacked[index] = (char) ((chars[index] << 1) + 1 - previous);
                } else {
                    unpacked[index] = (char) ((chars[index] << 1) - previous);
                }
                previous = unpacked[index];
            }
            chars = unpacked;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int index = 0; index < length; index++) {
                reversed[index] = chars[length - index - 1];
            }
            chars = reversed;
        }
        if (shift > 0) {
            for (int index = 0; index < length; index++) {
                chars[index] -= params[2];
            }
        }
        return new String(chars);
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void register() {
    }

    @Override
    public final void setupListeners() {
    }
}
