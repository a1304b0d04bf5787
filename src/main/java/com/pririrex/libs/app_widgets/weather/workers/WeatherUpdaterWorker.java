/*
 * Refreshes stored weather data for home-screen widgets as WorkManager background work. The static
 * methods schedule or cancel work for one widget provider class. One-off work and work that recurs
 * every 10 minutes each get their own tag. When the work runs, startWork reads the provider class
 * name and widget ids from the input data and hands them to an UpdateThread. That thread downloads
 * stale current-weather and 5-day forecast JSON for each widget's city and stores it through
 * WeatherProvider. It then completes the work's future, with success only when every widget
 * updated, and in that case first redraws all widgets of the class.
 */
package com.pririrex.libs.app_widgets.weather.workers;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.WorkerSchedulerService;
import com.pririrex.libs.commons.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

@SuppressWarnings("WeakerAccess")
public class WeatherUpdaterWorker extends ListenableWorker {

    private static final String TAG = WeatherUpdaterWorker.class.getSimpleName();
    private static final String CLASSNAME = WeatherUpdaterWorker.class.getName();
    /**
     * Input-data key for the provider class name, which startWork reads back and loads with
     * Class.forName.
     */
    private static final String EXTRA_CLASS_NAME = WeatherUpdaterWorker.class.getName() + ".CLASS_NAME";

    /**
     * Ten minutes, used both as the recurrence period and as the age after which current weather
     * is fetched again.
     */
    private static final long JOB_INTERVAL_MS = 10 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * Queues a single run under a tag separate from the recurring one, so both can exist for the
     * same class.
     */
    public static void startNow(final Context context, @NonNull final Class<? extends AppWidgetProvider> clazz, final int[] appWidgetIds) {
        schedule(context, clazz, appWidgetIds, false);
    }

    public static void schedule(final Context context, @NonNull final Class<? extends AppWidgetProvider> clazz, final int[] appWidgetIds) {
        schedule(context, clazz, appWidgetIds, true);
    }

    /**
     * The tag is the provider class name, with "now" appended for one-off work, e.g.
     * "a.b.MyWidget" versus "a.b.MyWidgetnow"; stop rebuilds the same tag to cancel the matching
     * work.
     */
    private static void schedule(final Context context, @NonNull final Class<? extends AppWidgetProvider> clazz, final int[] appWidgetIds, boolean recurring) {
        Log.i(TAG, String.format("Worker for updating %s scheduled.", clazz.getName()));
        WorkerSchedulerService.Builder builder = new WorkerSchedulerService
                .Builder(context, WeatherUpdaterWorker.class)
                .tagExtra(String.format("%s%s", clazz.getName(), recurring ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .addExtra(EXTRA_CLASS_NAME, clazz.getName());

        if (recurring){
            // The period is handed over in seconds: 600000 / 1000f = 600.
            int recurrencePeriod = Math.round(JOB_INTERVAL_MS / 1000f);
            builder.recurring().delay(recurrencePeriod);
        }

        builder.schedule();
    }

    /**
     * Cancels both the one-off and the recurring work, since each is registered under its own tag.
     */
    public static void stopAll(final Context context, @NonNull final Class<? extends AppWidgetProvider> clazz, final int[] appWidgetIds){
        stop(context, clazz, appWidgetIds, false);
        stop(context, clazz, appWidgetIds, true);
    }

    /**
     * The recurring flag must match the one used when scheduling, because it alone selects the
     * tag.
     */
    public static void stop(final Context context, @NonNull final Class<? extends AppWidgetProvider> clazz, final int[] appWidgetIds, boolean recurring) {
        Log.i(TAG, String.format("Worker for updating %s stopped.", clazz.getName()));
        new WorkerSchedulerService.Builder(context, WeatherUpdaterWorker.class)
                .tagExtra(String.format("%s%s", clazz.getName(), recurring ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .cancel();
    }

    /**
     * Does the network and provider work on its own thread and is the only place that completes
     * the worker's future after startWork has returned.
     */
    private class UpdateThread extends Thread {
        @NonNull
        private final Context mContext;
        @NonNull
        private final CallbackToFutureAdapter.Completer<Result> mCompleter;
        @NonNull
        private final Class<? extends AppWidgetProvider> mClazz;
        @NonNull
        private final int[] mAppWidgetIds;
        @Nullable
        private Location mLocation;

        UpdateThread(@NonNull final Context context,
                     @NonNull final CallbackToFutureAdapter.Completer<Result> completer,
                     @NonNull final Class<? extends AppWidgetProvider> clazz,
                     @NonNull final int[] appWidgetIds) {
            super();

            mContext = context;
            mCompleter = completer;
            mClazz = clazz;
            mAppWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {
            // Every widget is attempted even after a failure, so one city that cannot be fetched
            // does not block the others.
            boolean atLeastOneUpdateFailed = false;
            for (int appWidgetId : mAppWidgetIds){
                if (!updateWeather(appWidgetId))
                    atLeastOneUpdateFailed = true;
            }

            boolean retValue;
            if (!atLeastOneUpdateFailed){
                // If redrawing reports false, both the one-off and the recurring work for this
                // class are cancelled, yet the run still counts as success.
                if (!AppWidgetUtils.updateAllAppWidgets(mContext, mClazz))
                    WeatherUpdaterWorker.stopAll(mContext, mClazz, mAppWidgetIds);
                retValue = true;
            } else
                retValue = false;

            // The future returned by startWork resolves here, once per run.
            mCompleter.set(retValue ? Result.success() : Result.failure());
        }

        /**
         * Returns false when there is no internet or a needed download fails. It returns true when
         * nothing was stale enough to fetch, or no city is configured (-1), so nothing is to fetch.
         */
        private boolean updateWeather(final int appWidgetId) {
            if (!Networks.isInternetAvailable(mContext))
                return false;

            // -1 marks a widget with no city chosen.
            final long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
            if (cityId == -1)
                return true;

            final Uri weatherUri = SimpleContract.getContentItemUri(mContext, WeatherProvider.class, WeatherProvider.Weather.class, cityId);
            final Cursor c = mContext.getContentResolver().query(weatherUri, null, null, null, null);
            // Without a stored row both timestamps stay 0, so now - 0 passes both thresholds and
            // both downloads happen.
            long lastWeatherUpdate = 0;
            long lastForecastUpdate = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    lastWeatherUpdate = c.getLong(c.getColumnIndex("weather_of_day_last_update"));
                    lastForecastUpdate = c.getLong(c.getColumnIndex("five_day_forecast_last_update"));
                }
                
                c.close();
            }

            boolean downloadFailed = false;
            final long now = System.currentTimeMillis();
            // E.g. a last update 7 minutes ago gives 420000 < 600000 and is skipped; one 11
            // minutes ago is fetched again.
            if (now - lastWeatherUpdate >= JOB_INTERVAL_MS) {
                final StringBuilder json = downloadUri(LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId));
                // A null or empty body counts as failure and leaves the stored data as it was.
                if (!TextUtils.isEmpty(json))
                    WeatherProvider.setWeatherOfDay(mContext, cityId, json);
                else
                    downloadFailed = true;
            }

            //  the forecast is refreshed every 3 hours
            if (now - lastForecastUpdate >= LibSettings.OpenWeatherMap.MIN_PERIOD_5_DAY_FORECAST_UPDATE) {
                final StringBuilder json = downloadUri(LibSettings.OpenWeatherMap.build5dayForecastUri(cityId));
                if (!TextUtils.isEmpty(json))
                    WeatherProvider.set5dayForecast(mContext, cityId, json);
                else
                    downloadFailed = true;
            }

            return !downloadFailed;
        }  //  updateWeather()

        /**
         * Returns the whole response body, or null on a connection error, a non-200 status,
         * interruption or a read error.
         */
        private StringBuilder downloadUri(final Uri uri) {
            HttpURLConnection httpConnection = null;

            // Connect
            try {
                httpConnection = Networks.openHttpConnection(uri.toString());
                httpConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0");
                httpConnection.connect();
            } catch (final Throwable t) {
                if (httpConnection != null) {
                    try {
                        httpConnection.disconnect();
                    } catch (final Throwable ignored) {
                    }
                }
                t.printStackTrace();
                return null;
            }

            // Read
            InputStream is = null;
            byte[] buffer;
            int bytesRead;
            try {
                is = httpConnection.getInputStream();
                final int response = httpConnection.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.e(CLASSNAME, "downloadUri() >> response=" + response);
                    return null;
                }  //  if

                buffer = new byte[8192];
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (true) {
                    bytesRead = is.read(buffer);
                    if (bytesRead < 0)
                        break;

                    // Checked between reads so an interrupted thread stops early and drops the
                    // partial body.
                    if (Thread.currentThread().isInterrupted())
                        return null;

                    out.write(buffer, 0, bytesRead);
                }  //  while
                // Decoded once, with the platform default charset, so a character split across
                // two reads stays whole.
                return new StringBuilder(out.toString());
            } catch (final Throwable t) {
                t.printStackTrace();
                return null;
            } finally {
                // Each cleanup has its own try, so a failing close still lets disconnect run, on
                // every return path.
                try {
                    if (is != null)
                        is.close();
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
                try {
                    httpConnection.disconnect();
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
            }  //  try

        }  //  downloadUri()

    }  //  class

    public WeatherUpdaterWorker(@NonNull final Context context,
                                @NonNull final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // Runs on the thread that calls startWork; it only checks the input and starts
        // UpdateThread, then returns at once.
        return CallbackToFutureAdapter.getFuture(completer -> {
            final Data input = getInputData();
            final String workerClassName = input.getString(WorkerSchedulerService.EXTRA_WORKER_CLASS_NAME);
            Log.i(TAG, String.format("Worker (%s) started.", workerClassName));

            final String className = input.getString(EXTRA_CLASS_NAME);

            Class clazz = null;
            if (className == null){
                Log.e(TAG, "No widget's class provided for update.");
                // Without a class name the work fails at once and no thread is started.
                return completer.set(Result.failure());
            } else {
                try {
                    clazz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    //  this case shouldn't happen ever.
                    Log.e(TAG, e.getMessage(), e);
                    return completer.set(Result.failure());
                }
            }
            final int[] appWidgetIds = input.getIntArray(WorkerSchedulerService.EXTRA_APP_WIDGET_IDS);

            // The application context is handed to the thread, which keeps it for the whole run.
            new UpdateThread(getApplicationContext(), completer, clazz, appWidgetIds).start();

            // Logged right after the thread starts; the downloads finish later, when the thread
            // sets the completer.
            Log.i(TAG, String.format("Worker (%s) finished", workerClassName));
            // This value only labels the future for debugging; the result comes from
            // completer.set.
            return completer;
        });
    }

    /**
     * Empty, so a stop request does not interrupt a running UpdateThread.
     */
    @Override
    public void onStopped() {
    }

}
