package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class CommonRes {

    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private CommonRes() {}

    /**
     * "com.example.lib" gives "com/example/lib", the lib's folder in the assets.
     */
    public static String applicationIdToAssetPathRoot(String applicationId) {
        return applicationId.replace('.', '/');
    }

    public static String joinPaths(String parent, String child) {
        return parent.endsWith("/") ? parent + child : parent + '/' + child;
    }

    /**
     * Loads (once) the typeface from the asset path that the string {@code stringResId} holds.
     */
    public static Typeface loadTypeface(Context context, int stringResId) {
        String assetPath = context.getString(stringResId);
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                TYPEFACES.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
