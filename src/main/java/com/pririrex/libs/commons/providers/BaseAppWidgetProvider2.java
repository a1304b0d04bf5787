package com.pririrex.libs.commons.providers;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider;

/**
 * Second version of {@link BaseAppWidgetProvider}: subclasses draw their widgets in the Runnable of
 * {@link #newAppWidgetsUpdater(Context, int[])}, which runs on a background thread. The alarm of the
 * parent class redraws all widgets periodically.
 */
public abstract class BaseAppWidgetProvider2 extends BaseAppWidgetProvider {

    private static final long UPDATE_INTERVAL = 15 * 60 * 1000L;

    private static HandlerThread sUpdaterThread;

    protected abstract Runnable newAppWidgetsUpdater(Context context, int[] appWidgetIds);

    protected abstract void deleteAppWidgetsSettings(Context context, int[] appWidgetIds);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAppWidgets(context, appWidgetIds);
        scheduleNextUpdate(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        deleteAppWidgetsSettings(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        stopUpdating(context);
    }

    @Override
    protected void onUpdateAllAppWidgets(Context context) {
        updateAppWidgets(context, getAllAppWidgetIds(context));
    }

    /**
     * Runs the updater of {@code appWidgetIds} off the main thread, one run after another.
     */
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        Runnable updater = newAppWidgetsUpdater(context.getApplicationContext(), appWidgetIds);
        synchronized (BaseAppWidgetProvider2.class) {
            if (sUpdaterThread == null || !sUpdaterThread.isAlive()) {
                sUpdaterThread = new HandlerThread(BaseAppWidgetProvider2.class.getName());
                sUpdaterThread.start();
            }
            new Handler(sUpdaterThread.getLooper()).post(updater);
        }
    }

    protected void updateAndScheduleAll(Context context) {
        updateAppWidgets(context, getAllAppWidgetIds(context));
        scheduleNextUpdate(context);
    }

    protected void scheduleNextUpdate(Context context) {
        scheduleToUpdateAllAppWidgets(context, UPDATE_INTERVAL);
    }

    protected void stopUpdating(Context context) {
        cancelScheduleToUpdateAllAppWidgets(context);
    }

    protected int[] getAllAppWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(getComponentName(context));
    }
}
