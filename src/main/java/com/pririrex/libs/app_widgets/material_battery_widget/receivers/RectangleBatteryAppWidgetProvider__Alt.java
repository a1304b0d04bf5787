/*
 * Alternate rectangle provider; it marks widgets alternate through its circle alternate
 * superclass.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

public class RectangleBatteryAppWidgetProvider__Alt extends CircleBatteryAppWidgetProvider__Alt {
}
