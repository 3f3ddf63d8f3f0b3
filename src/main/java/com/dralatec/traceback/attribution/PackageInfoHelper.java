/*
 * Collects facts about the running app into a JSON object and answers two questions about its
 * environment. addPackageInfo reads the package name from the Context. It then asks the
 * PackageManager for the installer package, the version code and name, and the application label,
 * storing each under a key produced by decode. Each lookup has its own try, so a failure is logged
 * and the later fields are still attempted. hasPermission checks a permission for the caller or
 * this process, and detectPlatform returns a label chosen by which classes can be loaded. The
 * static counters are shared with decode and only choose between branches.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackageInfoHelper {
    /**
     * Rewritten on many calls as a sum reduced modulo 128, so it stays in 0 to 127; the parity of
     * these sums picks which of two branches a method takes.
     */
    private static int flowState = 0;
    private static int flowSeed = 1;
    /**
     * Mixed into every character decode produces, multiplied by that character's position.
     */
    private static long stringKey = -4629728975069316746L;
    /**
     * Table decode reads from; a call needs offset plus length entries to exist.
     */
    private static char[] stringData = {};

    /**
     * Returns true when checkCallingOrSelfPermission reports PERMISSION_GRANTED; result starts at
     * 1, and the granted case leaves it unchanged.
     */
    public static boolean hasPermission(Context context, String permission) {
        int result = 1;
        // A granted permission maps to case 0, anything else to the default branch.
        switch (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 0 : 1) {
            case 0:
                {
                    int step = flowSeed + 87;
                    flowState = step % 128;
                    if (step % 2 != 0) {}
                    break;
                }
            default:
                {
                    int step = flowSeed + 53;
                    flowState = step % 128;
                    if (step % 2 != 0) {
                        result = 0;
                    }
                    switch (result) {
                        case 1:
                            // A denied permission that reaches this case yields false.
                            result = 0;
                            return result != 0;
                        default:
                            {
                                int unused = 82 / 0;
                                result = 0;
                                return result != 0;
                            }
                    }
                }
        }
        return result != 0;
    }

    /**
     * JSONException and NameNotFoundException are caught and logged under tag at each step, so
     * those failures never stop the later lookups or reach the caller.
     */
    public static void addPackageInfo(Context context, JSONObject json) {
        int step = flowState + 43;
        flowSeed = step % 128;
        String tag;
        String packageName;
        // tag and packageName are assigned on both branches before the block can exit, so the code
        // after the block can use them.
        packageNameBlock: {
            JSONException error;
            // Parity only changes which decoded text becomes the log tag; both branches store the
            // same key and value.
            switch (step % 2 == 0 ? 0 : 1) {
                case 0:
                    tag = decode(54, '\uf657', 5).intern();
                    packageName = context.getPackageName();
                    try {
                        json.put(decode(2, '\0', 0).intern(), packageName);
                        break packageNameBlock;
                    } catch (JSONException e) {
                        error = e;
                        break;
                    }
                default:
                    tag = decode(15, '\uf657', 2).intern();
                    packageName = context.getPackageName();
                    try {
                        json.put(decode(2, '\0', 0).intern(), packageName);
                        break packageNameBlock;
                    } catch (JSONException e) {
                        error = e;
                        break;
                    }
            }
            // Reached only when putting the package name failed; execution continues with the
            // installer lookup.
            LogUtils.LogError(tag, decode(34, '\u537f', 17).intern(), error);
        }
        PackageManager packageManager = context.getPackageManager();
        installerBlock: {
            try {
                // A JSONException here is logged at debug level and skips only the counter update
                // that follows.
                json.put(decode(2, '\ub838', 51).intern(), packageManager.getInstallerPackageName(packageName));
            } catch (JSONException e) {
                LogUtils.LogDebug(tag,
                        new StringBuilder().append(decode(52, '\0', 53).intern()).append(e.getLocalizedMessage())
                        .toString());
                break installerBlock;
            }
            int next = flowSeed + 19;
            flowState = next % 128;
            switch (next % 2 != 0 ? 97 : 43) {
                default:
                    break;
            }
        }
        try {
            // Flags 0 request no extra package data; versionCode is stored as a decimal string, so
            // version 42 is stored as "42".
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            json.put(decode(2, '\0', 105).intern(), Integer.toString(packageInfo.versionCode));
            json.put(decode(2, '\ub807', 107).intern(), packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogDebug(tag,
                    new StringBuilder().append(decode(33, '\0', 109).intern()).append(packageName)
                    .append(decode(10, '\0', 142).intern()).append(e.getLocalizedMessage()).toString());
        } catch (JSONException e) {
            LogUtils.LogDebug(tag,
                    new StringBuilder().append(decode(46, '\u7d9e', 152).intern()).append(e.getLocalizedMessage())
                    .toString());
        }
        try {
            // The label from getApplicationLabel is a CharSequence and is converted to a String
            // before storing.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            json.put(decode(2, '\0', 198).intern(), packageManager.getApplicationLabel(applicationInfo).toString());
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogDebug(tag,
                    new StringBuilder().append(decode(33, '\0', 109).intern()).append(packageName)
                    .append(decode(10, '\0', 142).intern()).append(e.getLocalizedMessage()).toString());
        } catch (JSONException e) {
            LogUtils.LogDebug(tag,
                    new StringBuilder().append(decode(43, '\u0336', 200).intern()).append(e.getLocalizedMessage())
                    .toString());
        }
    }

    /**
     * Probes for classes with Class.forName and returns a one-character label. The first class
     * probed depends on parity. If it is missing, a fallback class is tried, and if that also
     * fails the last label is returned.
     */
    public static String detectPlatform() {
        int step = flowSeed + 23;
        flowState = step % 128;
        int parity = step % 2;
        String platform;
        try {
            try {
                switch (parity != 0 ? 1 : 0) {
                    case 0:
                        {
                            Class.forName(decode(30, '\u0385', 243).intern());
                            platform = decode(1, '\0', 273).intern();
                            break;
                        }
                    default:
                        {
                            Class.forName(decode(50, '\u0385', 2661).intern());
                            platform = decode(1, '\0', 6059).intern();
                            break;
                        }
                }
            } catch (ClassNotFoundException e) {
                // Fallback probe; if it throws as well, the outer catch supplies the final label.
                Class.forName(decode(49, '\0', 274).intern());
                platform = decode(1, '\u013f', 323).intern();
            }
        } catch (ClassNotFoundException e) {
            platform = decode(1, '\0', 324).intern();
        }
        return platform;
    }

    // Decodes a string of the given length from the embedded character table.
    private static String decode(int length, char key, int offset) {
        int step = flowState + 45;
        flowSeed = step % 128;
        if (step % 2 == 0) {}
        char[] chars = new char[length];
        int index = 0;
        while (true) {
            switch (index < length ? 16 : 80) {
                case 80:
                    return new String(chars);
                default:
                    {
                        // Each char is the table entry XORed with index times stringKey and with
                        // key, then cut to its low 16 bits; at index 0 the product is zero, so
                        // only the table entry and key apply.
                        chars[index] = (char) (int) (stringData[offset + index] ^ index * stringKey ^ key);
                        index++;
                        int next = flowState + 11;
                        flowSeed = next % 128;
                        switch (next % 2 == 0 ? 1 : 0) {
                            default:
                                continue;
                        }
                    }
            }
        }
    }
}
