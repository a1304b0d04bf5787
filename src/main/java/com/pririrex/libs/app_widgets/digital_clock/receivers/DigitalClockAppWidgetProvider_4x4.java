/*
 * An empty subclass, so the digital clock provider behaviour applies unchanged.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

public class DigitalClockAppWidgetProvider_4x4 extends DigitalClockAppWidgetProvider {
}
