/*
 * Holds two fixed string constants that identify this widget library; the private constructor
 * keeps the class from being instantiated.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

public class MaterialBatteryWidget {

    private MaterialBatteryWidget() {
    }

    public static final String UUID = "b000ebbf_e35d_4390_8892_d37096d149c9";
    public static final String LIB_CODE_NAME = "material-battery-widget";

}
