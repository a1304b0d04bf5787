/*
 * Checks whether one fixed system-manager activity exists on the device, and opens it through a
 * shell command. When reflection can read the current user's serial number, the command passes it
 * as the user.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BatterySavingUtils {
    public static boolean hasHuaweiProtectedAppsSetting(@NonNull Context context) {
        Intent huaweiIntent = new Intent();
        huaweiIntent.setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // True if at least one activity resolves for the explicit component, so false on devices
        // without that system app.
        return context.getPackageManager().queryIntentActivities(huaweiIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void showHuaweiProtectedApps(@NonNull Context context) {
        String command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String userSerial = getUserSerial(context);
                // The --user option is added only for a known, non-zero serial. For example,
                // serial 10 yields "... --user 10", while "" or "0" leaves the command unchanged.
                if (!userSerial.isEmpty() && !userSerial.equals("0"))
                    command += " --user " + userSerial;
            }
            // Only IOException is swallowed; the started process is neither waited on nor checked.
            Runtime.getRuntime().exec(command);
        }
        catch (IOException ignore) {}
    }

    // Reads the current user's serial number through reflection; empty if unavailable
    private static String getUserSerial(@NonNull Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";
        String userSerial = "";
        try {
            Method myUserHandleMethod = Process.class.getMethod("myUserHandle");
            // myUserHandle is static, so the receiver passed to invoke is ignored.
            Object myUserHandle = myUserHandleMethod.invoke(Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long serial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (serial != null)
                userSerial = String.valueOf(serial);
        }
        catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignore) {}
        return userSerial;
    }
}
