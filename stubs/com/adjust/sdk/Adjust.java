// Stand-in for the Adjust attribution SDK (an ad service): holds the attribution and the ADID that a test
// or the host example gives it.
package com.adjust.sdk;

public final class Adjust {
    private static final Adjust defaultInstance = new Adjust();
    private static String adid;

    private AdjustAttribution attribution;

    private Adjust() {
    }

    public static Adjust getDefaultInstance() {
        return defaultInstance;
    }

    public synchronized AdjustAttribution getAttribution() {
        return attribution;
    }

    public synchronized void setAttribution(AdjustAttribution attribution) {
        this.attribution = attribution;
    }

    public static synchronized String getAdid() {
        return adid;
    }

    public static synchronized void setAdid(String value) {
        adid = value;
    }
}
