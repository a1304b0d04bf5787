/*
 * Alternate variant of the circle provider. Before the normal update runs, it marks each given
 * widget id as alternate in shared settings, and it does nothing at all for a null or empty id
 * array.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

public class CircleBatteryAppWidgetProvider__Alt extends CircleBatteryAppWidgetProvider {

    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        for (int appWidgetId : appWidgetIds) {
            CommonSettings.setAppWidgetAlternate(appWidgetId, true);
        }

        super.updateAppWidgets(context, appWidgetIds);
    }

}
