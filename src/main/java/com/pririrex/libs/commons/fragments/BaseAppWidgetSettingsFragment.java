package com.pririrex.libs.commons.fragments;

import android.appwidget.AppWidgetManager;

import bratania.android.fad7.Fad7;

/**
 * Settings fragment of one app widget, whose id comes in the argument {@link #EXTRA_APP_WIDGET_ID}.
 */
public class BaseAppWidgetSettingsFragment extends Fad7 {

    public static final String EXTRA_APP_WIDGET_ID = BaseAppWidgetSettingsFragment.class.getName() + ".APP_WIDGET_ID";

    protected int getAppWidgetId() {
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
