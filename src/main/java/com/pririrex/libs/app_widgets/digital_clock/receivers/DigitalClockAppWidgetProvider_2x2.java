/*
 * Adds nothing of its own; the digital clock provider's behaviour applies unchanged.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

public class DigitalClockAppWidgetProvider_2x2 extends DigitalClockAppWidgetProvider {
}
