/*
 * Alternate flat rectangle provider; it inherits alternate marking from the circle alternate
 * provider.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

public class FlatRectangleBatteryAppWidgetProvider__Alt extends CircleBatteryAppWidgetProvider__Alt {
}
