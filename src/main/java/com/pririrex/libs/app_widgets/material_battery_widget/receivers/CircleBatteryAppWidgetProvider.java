/*
 * Circle-style battery widget provider; all of its behaviour is inherited from the base provider.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

public class CircleBatteryAppWidgetProvider extends BaseBatteryAppWidgetProvider {
}
