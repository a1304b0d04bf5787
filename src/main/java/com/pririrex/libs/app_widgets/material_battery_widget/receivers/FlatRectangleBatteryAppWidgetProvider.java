/*
 * Flat rectangle widget provider; only its class identity selects its theme in AppWidgetTheme.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

public class FlatRectangleBatteryAppWidgetProvider extends CircleBatteryAppWidgetProvider {
}
