/*
 * Base AppWidgetProvider for the weather widgets, filling in the hooks of BaseAppWidgetProvider2.
 * It supplies a Runnable that refreshes widget views, deletes per-widget settings, and schedules
 * or stops WeatherUpdaterWorker for the widget ids of the concrete subclass. The Runnable first
 * checks each widget's city row in WeatherProvider and starts an immediate worker run when any row
 * is missing or stale. It then rebuilds each widget's RemoteViews around a list fed by
 * WeatherAppWidgetItemsUpdaterService, and finally schedules removal of outdated weather rows. The
 * concrete class from getClass() is passed along so that worker calls act on that provider's
 * widgets.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.workers.WeatherUpdaterWorker;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.IntentUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Constant {@code ALL_APP_WIDGET_PROVIDER_CLASSES} needs to be revised if any {@code
 * BroadcastReceiver} is added or removed.
 */
public abstract class BaseWeatherAppWidgetProvider extends BaseAppWidgetProvider2 {
    /**
     * All subclasses of {@code BaseWeatherAppWidgetProvider}. Please update the below constant when any main app
     * widget provider is added or removed.
     */
    public static final Class<? extends AppWidgetProvider>[] ALL_APP_WIDGET_PROVIDER_CLASSES = new Class[]{
            WeatherAppWidgetProvider.class,
            WeatherAppWidgetProvider__Alt.class,
    };

    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // getClass() yields the concrete subclass, which the updater later passes to
        // WeatherUpdaterWorker.startNow.
        return new AppWidgetsUpdater(context, appWidgetIds, getClass());
    }

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        // One settings delete is built per removed widget id, and all of them are applied as one
        // batch under the LibSettings authority.
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (int appWidgetId : appWidgetIds)
            operations.add(LibSettings.AppWidgets.getCpoToDeleteSettings(context, appWidgetId));

        new CPOExecutor.Builder(context)
                .authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(operations)
                .schedule();
    }

    @Override
    protected void scheduleNextUpdate(Context context) {
        // The worker is scheduled with the id list from getAllAppWidgetIds for this concrete
        // provider class.
        int[] appWidgetIds = getAllAppWidgetIds(context);
        WeatherUpdaterWorker.schedule(context, getClass(), appWidgetIds);
    }

    @Override
    protected void stopUpdating(Context context) {
        int[] appWidgetIds = getAllAppWidgetIds(context);
        // Uses the same class and id lookup as scheduleNextUpdate.
        WeatherUpdaterWorker.stopAll(context, getClass(), appWidgetIds);
    }

    /**
     * Holds the context, widget ids and provider class captured when the provider created it; run
     * only reads them.
     */
    private class AppWidgetsUpdater implements Runnable {
        private final Context mContext;
        private int[] mAppWidgetIds;
        private Class<? extends AppWidgetProvider> mProviderClazz;

        public AppWidgetsUpdater(Context context, int[] appWidgetIds, Class<? extends AppWidgetProvider> clazz) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mProviderClazz = clazz;
        }

        @Override
        public void run() {
            // With no ids nothing runs, not even the cleanup of outdated data.
            if (mAppWidgetIds == null || mAppWidgetIds.length == 0)
                return;

            // Staleness is checked before views are built, so a needed download is started while
            // the list still shows the stored data.
            updateWeatherWhenNeeded();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            for (int appWidgetId : mAppWidgetIds) {
                // An interrupt stops the loop between widgets and also skips
                // deleteOutdatedWeatherData.
                if (Thread.currentThread().isInterrupted())
                    return;

                boolean openSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(mContext, appWidgetId);

                AppWidgetProviderInfo awpi = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // getAppWidgetInfo returns null for an id that is no longer bound, and that widget
                // is skipped.
                if (awpi == null)
                    continue;

                // Prepare views.
                RemoteViews views = new RemoteViews(mContext.getPackageName(), awpi.initialLayout);

                Intent listAdapterIntent = new Intent(mContext, WeatherAppWidgetItemsUpdaterService.class);
                listAdapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                /* Because {@code Intent} objects with different extras are considered equals, we have to set the data of the intent in order to ensure that it is different
                from those previously sent. */
                //noinspection ConstantConditions
                listAdapterIntent.setData(Uri.parse(listAdapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
                // API 14 and later take the two-argument setRemoteAdapter; older releases use the
                // deprecated form, which also needs the widget id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    //noinspection AndroidLintInlinedApi
                    views.setRemoteAdapter(R.id.nw__weather_app_widget__list, listAdapterIntent);
                else
                    //noinspection deprecation
                    views.setRemoteAdapter(appWidgetId, R.id.nw__weather_app_widget__list, listAdapterIntent);
                // With the setting on, list item clicks fill in this template and open
                // ActivityAppWidgetSettings for this widget in a new task.
                if (openSettingsOnTap)
                    views.setPendingIntentTemplate(R.id.nw__weather_app_widget__list,
                            PendingIntent.getActivity(mContext, 0,
                                    ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mContext, appWidgetId),
                                    IntentUtils.withImmutable(Intent.FLAG_ACTIVITY_NEW_TASK)));
                // Every rebuild hides the progress bar and shows the list.
                views.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
                views.setViewVisibility(R.id.nw__weather_app_widget__list, View.VISIBLE);

                // Update views.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                // Telling the manager that the list data changed makes the list's factory reload
                // its items, so new weather appears even when the adapter intent is unchanged.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.nw__weather_app_widget__list);
            }

            // Runs after all widgets have been refreshed.
            WeatherProvider.deleteOutdatedWeatherData(mContext);
        }

        private void updateWeatherWhenNeeded() {
            // One timestamp serves the whole loop, so every widget is compared against the same
            // moment.
            long currentTimestamp = System.currentTimeMillis();
            boolean needToUpdate = false;
            for (int appWidgetId : mAppWidgetIds) {
                // The first widget that needs an update ends the loop, and the worker is then
                // started once for all ids, not just that widget.
                long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
                // -1 means no city is set for this app widget.
                if (cityId != -1L) {
                    Uri contentUri = SimpleContract.getContentItemUri(mContext, WeatherProvider.class,
                            WeatherProvider.Weather.class, cityId);
                    Cursor data = mContext.getContentResolver().query(contentUri, null, null, null, null);
                    // A city with no weather row yet counts as needing an update; the cursor is
                    // closed before the loop ends.
                    if (data == null || !data.moveToFirst()) {
                        if (data != null)
                            data.close();
                        needToUpdate = true;
                        break;
                    }

                    //noinspection ConstantConditions
                    long weatherOfDayUpdateTimestamp = data.getLong(data.getColumnIndex(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE));
                    //noinspection ConstantConditions
                    long fivedayForecastUpdateTimestamp = data.getLong(data.getColumnIndex(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE));
                    // Both timestamps are read before the cursor is closed.
                    data.close();
                    // Weather of day is refreshed after 10 minutes, 5-day forecast after 3 hours.
                    if ((currentTimestamp - weatherOfDayUpdateTimestamp) < LibSettings.OpenWeatherMap.MIN_PERIOD_CURRENT_WEATHER_UPDATE
                            && (currentTimestamp - fivedayForecastUpdateTimestamp) < LibSettings.OpenWeatherMap.MIN_PERIOD_5_DAY_FORECAST_UPDATE)
                        continue;
                } else continue;

                // Reached only when either age reaches its minimum period. For example, a forecast
                // timestamp of 0, left by WeatherProvider's upgrade to version 2, makes the age
                // equal to the current time and forces an update.
                needToUpdate = true;
                break;
            }

            // startNow receives the provider class and every id held by this updater.
            if (needToUpdate)
                WeatherUpdaterWorker.startNow(mContext, mProviderClazz, mAppWidgetIds);
        }
    }
}
