// Stand-in for the AppsFlyer attribution SDK (an ad service): holds the install's id that a test or the
// host example gives it.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String uid;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized String getUid(Context context) {
        return uid;
    }

    public synchronized void setUid(String uid) {
        this.uid = uid;
    }
}
