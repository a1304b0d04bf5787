package com.pririrex.libs.commons.utils;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.work.Data;


public class JobUtils {
    /**
     * Copies the extras that work Data can hold into Data, under the same keys; the others
     * (Parcelables, Bundles and so on) go to {@code out}.
     */
    public static Data convert(@Nullable Bundle extras, ParcelableData out) {
        Data.Builder builder = new Data.Builder();
        if (extras == null)
            return builder.build();

        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Parcelable)
                out.put(key, (Parcelable) value);
            else if (value == null || value instanceof String || value instanceof Boolean
                    || value instanceof Integer || value instanceof Long || value instanceof Float
                    || value instanceof Double || value instanceof int[] || value instanceof long[]
                    || value instanceof boolean[] || value instanceof float[] || value instanceof double[]
                    || value instanceof String[])
                builder.put(key, value);
        }
        return builder.build();
    }

    /**
     * The unique-work name. The widget ids are left out, so that work scheduled for one set of
     * widgets is cancelled with another (the last widget removed leaves none).
     */
    public static String createTag(String workerClassName, @Nullable int[] appWidgetIds, String extra) {
        return workerClassName + "#" + extra;
    }
}
