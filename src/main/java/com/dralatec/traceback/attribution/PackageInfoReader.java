package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the package manager knows: whether an app is installed, and this app's own version.
 */
public final class PackageInfoReader {
    static final String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";
    static final String KEY_VERSION_NAME = "KEY_VERSION_NAME";
    static final String KEY_INSTALL_TIME = "KEY_INSTALL_TIME";

    private final Context context;

    PackageInfoReader(Context context) {
        this.context = context;
    }

    /** Whether the app of the given package is installed. */
    public final boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed ones of the given packages. */
    public final List<String> filterInstalledPackages(List<String> packageNames) {
        List<String> installed = new ArrayList<String>();
        for (String packageName : packageNames) {
            if (isInstalled(packageName)) {
                installed.add(packageName);
            }
        }
        return installed;
    }

    /** When the package was first installed, or 0 when it is not. */
    public final long getFirstInstallTime(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Adds this app's package name, version and install time to the JSON. */
    final void addAppInfo(JSONObject json) throws JSONException {
        json.put(KEY_PACKAGE_NAME, context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put(KEY_VERSION_NAME, info.versionName);
            json.put(KEY_INSTALL_TIME, info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app's own package is always there.
        }
    }
}
