/*
 * Holds two enums of fixed integer codes: AdType, which fromInt maps back from a code, and
 * AdvertiserIdType, which only maps forward through getValue.
 */
package com.dralatec.traceback;

/**
 * Ad and advertiser id types.
 */
public final class Advertising {

    private Advertising() {
    }

    public enum AdType {
        BANNER(0),
        INTERSTITIAL(1),
        VIDEO(2),
        REWARDED_VIDEO(3),
        NATIVE(4),
        NATIVE_HTML(5),
        EXTERNAL(6);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans every constant for a matching code and returns null when none matches, so
         * fromInt(6) gives EXTERNAL while fromInt(7) gives null.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(0),
        DOMAIN(1),
        AMAZON_ID(2);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
