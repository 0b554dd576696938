/*
 * Reports whether a package is installed by asking PackageManager for its application info.
 */
package com.talderix.hijrahapp.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small checks used when handing content to other apps.
 */
public class PackageUtils {

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException counts as not installed; any other exception still
            // propagates.
            return false;
        }
    }
}
