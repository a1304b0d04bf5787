package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.content.Context;

/**
 * The digital clock widget. The other clock providers extend it for their sizes and variants.
 */
public class DigitalClockAppWidgetProvider extends BaseDigitalClockAppWidgetProvider {

    /**
     * The clock shows minutes, so while clocks of this class exist they are redrawn every minute.
     */
    @Override
    protected void scheduleNextUpdate(Context context) {
        // 60 * 1000L ms is one minute. The L keeps the product a long.
        scheduleToUpdateAllAppWidgets(context, 60 * 1000L);
    }

}
