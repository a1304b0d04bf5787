package com.pririrex.libs.commons.utils;

import android.os.Parcelable;

import java.util.HashMap;

/**
 * The extras of a scheduled worker that work Data cannot hold, by key.
 */
public class ParcelableData extends HashMap<String, Parcelable> {
}
