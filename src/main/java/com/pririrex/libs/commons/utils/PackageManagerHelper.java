/*
 * Queries activities for an intent. If the platform query throws, it retries one installed package
 * at a time, using package names read from the shell's package list.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PackageManagerHelper {
    public static final String SCHEME_PACKAGE = "package";                  //$NON-NLS-1$

    private PackageManagerHelper() {}

    public static List<ResolveInfo> queryIntentActivities(
            @NonNull Context context,
            @NonNull Intent intent,
            int flags) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.queryIntentActivities(intent, flags);
        }
        catch (Throwable tr) {
            tr.printStackTrace();
            List<ResolveInfo> resolveInfoList = new ArrayList<>();
            // An intent already bound to a package cannot be split further, so the fallback gives
            // up with an empty list.
            if (!TextUtils.isEmpty(intent.getPackage())) {
                return resolveInfoList;
            }
            for (String packageName: listPackageNames(false)) {
                // An interrupted thread stops the scan early and gets the matches found so far.
                if (Thread.currentThread().isInterrupted()) break;
                // The caller's intent is changed in place for each query and reset to no package
                // afterwards. That matches its state on entry, since only package-less intents get
                // here.
                intent.setPackage(packageName);
                resolveInfoList.addAll(packageManager.queryIntentActivities(intent, flags));
            }
            intent.setPackage(null);
            return resolveInfoList;
        }
    }

    private static List<String> listPackageNames(boolean includeDisabled) {
        List<String> packageNames = new ArrayList<>();
        String[] pmListPrefixes = { "-e", "-d" };
        int prefixIndex = 0;
        // Enabled packages ("-e") only, unless includeDisabled is true, which adds a "-d" pass.
        while (prefixIndex < (includeDisabled ? 2 : 1)) {
            try {
                String[] cmd = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) ?
                        new String[]{ "pm", "list", "packages", pmListPrefixes[prefixIndex] } :
                        new String[]{ "pm", "list", "packages" };
                Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream())
                    );
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String packagePrefix = "package:";
                        if (line.startsWith(packagePrefix)) {
                            // Each output line looks like "package:com.example.app"; only lines
                            // with that prefix count, and the prefix is cut off.
                            String packageName = line.substring(packagePrefix.length());
                            packageNames.add(packageName);
                        }
                    }
                }
                finally {
                    if (reader != null)
                        reader.close();
                    process.destroy();
                }
            }
            catch (IOException exc) {
                exc.printStackTrace();
                // A failed command ends the loop and returns whatever names were collected before
                // it.
                break;
            }
            // Before API 10 the command has no filter flag, so one unfiltered pass is taken and
            // the loop ends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) prefixIndex++;
            else break;
        }
        return packageNames;
    }
}
