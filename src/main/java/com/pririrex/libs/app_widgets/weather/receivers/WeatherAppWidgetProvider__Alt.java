/*
 * Weather widget variant that marks each widget id it updates as alternate in CommonSettings, then
 * hands the ids to the base update. Null or empty id arrays do nothing.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

public class WeatherAppWidgetProvider__Alt extends BaseWeatherAppWidgetProvider {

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
