package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetUtils {

    private AppWidgetUtils() {}

    public static List<Integer> getAppWidgetIds(Context context, Class<?> providerClass) {
        List<Integer> result = new ArrayList<>();
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass)))
            result.add(id);
        return result;
    }

    public static int[] getAppWidgetIdsAsArray(Context context, Class<?>[] providerClasses) {
        List<Integer> ids = new ArrayList<>();
        for (Class<?> clazz : providerClasses)
            ids.addAll(getAppWidgetIds(context, clazz));
        return toArray(ids);
    }

    /**
     * Sends APPWIDGET_UPDATE to each of {@code providerClasses} with those of {@code appWidgetIds}
     * that belong to it.
     */
    public static void updateAppWidgets(Context context, Class<?>[] providerClasses, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class<?> clazz : providerClasses) {
            List<Integer> ids = new ArrayList<>();
            for (int id : appWidgetIds) {
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
                if (info != null && info.provider.getClassName().equals(clazz.getName()))
                    ids.add(id);
            }
            if (!ids.isEmpty())
                sendUpdate(context, clazz, toArray(ids));
        }
    }

    public static void updateAppWidget(Context context, Class<?>[] providerClasses, int appWidgetId) {
        updateAppWidgets(context, providerClasses, new int[]{appWidgetId});
    }

    /**
     * @return {@code false} if {@code providerClass} has no app widgets.
     */
    public static boolean updateAllAppWidgets(Context context, Class<?> providerClass) {
        int[] ids = toArray(getAppWidgetIds(context, providerClass));
        if (ids.length == 0)
            return false;
        sendUpdate(context, providerClass, ids);
        return true;
    }

    private static void sendUpdate(Context context, Class<?> providerClass, int[] appWidgetIds) {
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, providerClass)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }
}
