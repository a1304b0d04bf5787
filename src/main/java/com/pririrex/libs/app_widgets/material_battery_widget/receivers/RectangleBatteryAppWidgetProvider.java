/*
 * Rectangle widget provider that differs from the circle one only by its class identity.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

public class RectangleBatteryAppWidgetProvider extends CircleBatteryAppWidgetProvider {
}
