package com.privera.google.free.clickpark.resources;

public final class R {
    public static final class mipmap {
        public static final int ic_background = 0x7f030000;
        public static final int ic_foreground = 0x7f030001;
        public static final int ic_launcher = 0x7f030002;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020054;
        public static final int ic_background = 0x7f02006a;
        public static final int ic_foreground = 0x7f02006b;
        public static final int icon = 0x7f02006d;
        public static final int notificationlarge = 0x7f020077;
        public static final int notificationsmall = 0x7f020078;
    }
}
