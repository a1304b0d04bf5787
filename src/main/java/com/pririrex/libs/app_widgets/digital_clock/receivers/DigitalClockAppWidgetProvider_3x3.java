/*
 * Declares no members; every behaviour comes from the digital clock provider.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

public class DigitalClockAppWidgetProvider_3x3 extends DigitalClockAppWidgetProvider {
}
