/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags on API 23 and up; otherwise returns them unchanged.
 */
package com.pririrex.libs.commons.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {
    public static int withImmutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
