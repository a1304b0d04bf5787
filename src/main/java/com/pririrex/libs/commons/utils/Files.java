package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Storage helpers with fallbacks for releases before GINGERBREAD.
 */
public class Files {
    private Files() {}

    public static long getFreeSpace(@NonNull File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return file.getFreeSpace();
        StatFs stat = new StatFs(file.getAbsolutePath());
        // Both factors are int, so one is widened first: an int product overflows above 2 GB.
        return (long) stat.getFreeBlocks() * stat.getBlockSize();
    }

    public static long getTotalSpace(@NonNull File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return file.getTotalSpace();
        StatFs stat = new StatFs(file.getAbsolutePath());
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    public static boolean setReadable(@NonNull File file, boolean readable, boolean ownerOnly) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return file.setReadable(readable, ownerOnly);
        else
            return (Boolean) Reflection.callDeclaredMethod("setReadable", File.class, file, new Class[] { boolean.class, boolean.class }, readable, ownerOnly);
    }

    /**
     * Returns the named subdirectory of the cache dir, creating it or replacing a file of that
     * name; null if this fails.
     */
    public static final File getCacheDir(@NonNull Context context, @NonNull String directory) {
        File cacheDir = new File(context.getCacheDir(), directory);

        if (cacheDir.isDirectory()) {          // if cache directory already exists
            return cacheDir;
        }
        else if (cacheDir.isFile()) {          // if this file with cache directory's name
            if (cacheDir.delete()) {           // if this file was successful deleted
                if (cacheDir.mkdirs())         // if creating cache directory was successful
                    return cacheDir;
            }
        }
        else if (cacheDir.mkdirs()) {          // if creating cache directory was successful
            return cacheDir;
        }

        return null;
    }

    public static final File getExternalCacheDir(@NonNull Context context, @NonNull String directory) {
        File cacheDir;

        File[] cacheDirs = ContextCompat.getExternalCacheDirs(context);

        if (cacheDirs != null && cacheDirs.length != 0) {
            // Tries each external volume in order and returns the first one where the directory
            // exists or could be made; unmounted volumes are null and skipped.
            for (File dir : cacheDirs) {
                if (dir == null) continue;
                cacheDir = new File(dir, directory);

                if (cacheDir.isDirectory()) {  // if cache directory already exists
                    return cacheDir;
                }
                else if (cacheDir.isFile()) {  // if this file with cache directory's name
                    if (cacheDir.delete()) {   // if this file was successful deleted
                        if (cacheDir.mkdirs()) // if creating cache directory was successful
                            return cacheDir;
                    }
                }
                else if (cacheDir.mkdirs()) {  // if creating cache directory was successful
                    return cacheDir;
                }
            }
        }

        return null;
    }
}
