package com.pririrex.libs.commons.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings shared by the app widget libraries, kept in memory for the life of the process.
 */
public final class CommonSettings {
    /**
     * Ids of the app widgets of the alternate (__Alt) providers.
     */
    private static final Set<Integer> ALTERNATE_APP_WIDGET_IDS = Collections.synchronizedSet(new HashSet<Integer>());

    private CommonSettings() {
    }

    public static boolean isAppWidgetAlternate(int appWidgetId) {
        return ALTERNATE_APP_WIDGET_IDS.contains(appWidgetId);
    }

    public static void setAppWidgetAlternate(int appWidgetId, boolean alternate) {
        if (alternate)
            ALTERNATE_APP_WIDGET_IDS.add(appWidgetId);
        else
            ALTERNATE_APP_WIDGET_IDS.remove(appWidgetId);
    }
}
