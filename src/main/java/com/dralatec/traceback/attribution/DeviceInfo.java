package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * What the SDK knows of the device: its id, the current display metrics and the battery state.
 */
public final class DeviceInfo {
    private static DisplayMetrics displayMetrics;
    private static int batteryPercent = -1;
    private static boolean charging;

    private DeviceInfo() {
    }

    /** The device's id (Android's id for this app and user). */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static synchronized void updateDisplayMetrics(Activity activity) {
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            displayMetrics = metrics;
        }
    }

    public static synchronized void updateBatteryInfo(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        batteryPercent = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
