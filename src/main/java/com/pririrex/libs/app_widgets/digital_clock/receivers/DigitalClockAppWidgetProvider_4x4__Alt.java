package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * Alternate variant that flags every updated widget as alternate before drawing it, so it draws
 * with the alternate theme list.
 */
public class DigitalClockAppWidgetProvider_4x4__Alt extends DigitalClockAppWidgetProvider_4x4 {

    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        // No ids means there is nothing to flag or draw.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        // Flags are set before super draws, so this very update already uses the alternate themes.
        for (int appWidgetId : appWidgetIds) {
            CommonSettings.setAppWidgetAlternate(appWidgetId, true);
        }

        super.updateAppWidgets(context, appWidgetIds);
    }

}
