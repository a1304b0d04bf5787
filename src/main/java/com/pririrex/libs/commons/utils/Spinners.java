package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

public class Spinners {

    /**
     * An adapter for a spinner that shows each item's {@code toString()}.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context, Object[] items) {
        final ArrayAdapter<T> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, (T[]) items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

}
