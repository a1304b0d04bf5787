/*
 * Runs weather refreshes for home-screen widgets as dispatcher jobs. Static helpers schedule a
 * one-shot or a recurring job for each widget provider class, tag it by that class name, and pass
 * the class name and widget ids as extras. When a job starts, onStartJob resolves the class and
 * hands the work to an UpdateThread. That thread downloads the current weather and a five-day
 * forecast for each widget's city into WeatherProvider, refreshes the widgets, then ends the job
 * through jobFinished. If no widget of the class remains, it cancels both of that class's jobs.
 */
package com.pririrex.libs.app_widgets.weather.jobs;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.JobSchedulerService;
import com.pririrex.libs.commons.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class WeatherUpdaterJob extends JobService {

    private static final String CLASSNAME     = WeatherUpdaterJob.class.getName();
    /**
     * Extras key under which schedule stores the provider class name; onStartJob reads it back to
     * learn which widgets to refresh.
     */
    private static final String EXTRA_CLASS_NAME
            = CLASSNAME + ".CLASS_NAME";
    private static final String TAG
            = WeatherUpdaterJob.class.getSimpleName();

    private static final long   JOB_INTERVAL_MS
            = 10 * 60 * 1000;// every 10 minutes

    //
    // PUBLIC STATIC METHODS
    //

    public static void startNow(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
        // One-shot run: no recurrence or delay is set, and the tag gets a "now" suffix.
        schedule(context, clazz, appWidgetIds, false);
    }

    public static void schedule(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
        schedule(context, clazz, appWidgetIds, true);
    }

    private static void schedule(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds, boolean periodic) {
        Log.i(TAG, String.format("Job for updating %s scheduled.", clazz.getName()));

        // The tag is the provider class name, plus "now" for one-shot runs, so for provider a.B
        // the periodic job is "a.B" and the immediate one "a.Bnow"; the two can exist together and
        // are cancelled separately.
        JobSchedulerService.Builder builder = new JobSchedulerService.Builder(context, WeatherUpdaterJob.class)
                .tagExtra(String.format("%s%s", clazz.getName(), (periodic ? "" : "now")))
                .appWidgetIds(appWidgetIds)
                .addExtra(EXTRA_CLASS_NAME, clazz.getName());
        // The interval is passed in seconds: 600000 / 1000f = 600.0, which rounds to 600.
        if (periodic) builder.recurring().delay(Math.round(JOB_INTERVAL_MS / 1000f));
        builder.schedule();
    }

    /**
     * Cancels both tags, the one-shot "now" job and the recurring one, because stop handles only
     * one of them per call.
     */
    public static void stopAll(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
        stop(context, clazz, appWidgetIds, false);
        stop(context, clazz, appWidgetIds, true);
    }

    public static void stop(Context context, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds, boolean periodic) {
        Log.i(TAG, String.format("Job for updating %s stopped.", clazz.getName()));

        // The tag is built exactly as in schedule for the same periodic flag, so the same job is
        // addressed.
        new JobSchedulerService.Builder(context, WeatherUpdaterJob.class)
                .tagExtra(String.format("%s%s", clazz.getName(), (periodic ? "" : "now")))
                .appWidgetIds(appWidgetIds)
                .cancel();
    }

    //
    // PUBLIC METHODS
    //
    @Override
    public boolean onStartJob(JobParameters job) {
        startJob(job);

        String className = job.getExtras().getString(EXTRA_CLASS_NAME);
        if (className == null) {
            Log.e(TAG, "No widget's class provided for update.");
            // Returning false tells the dispatcher no work is pending, so jobFinished is not
            // needed for this run.
            return false;
        }

        Class clazz = null;
        try {
            // Resolves the name stored by schedule back into a class; the raw type is passed on to
            // UpdateThread unchecked.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

        int[] appWidgetIds = job.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        new UpdateThread(this, job, clazz, appWidgetIds).start();
        // True means the job is still running on the thread, so UpdateThread must end it with
        // finishJob or cancelJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to retry the job if it is stopped before it finishes.
        return true;
    }

    //
    // PRIVATE METHODS
    //

    private void startJob(JobParameters job) {
        Log.i(TAG, String.format("Job (%s) started.", job.getTag()));
    }

    private void finishJob(JobParameters job, boolean success) {
        Log.i(TAG, String.format("Job (%s) finished, success=%s.", job.getTag(), (success ? "true" : "false")));
        // Ask for a reschedule only when the update failed
        jobFinished(job, !success);
    }

    private void cancelJob(JobParameters job) {
        Log.i(TAG, String.format("Job (%s) cancelled.", job.getTag()));
        // No reschedule here; this is called only after stopAll, once no widget of the class is
        // left.
        jobFinished(job, false);
    }

    /**
     * Inner, non-static class so it can call the service's finishJob, cancelJob and stopAll from
     * the worker thread.
     */
    private class UpdateThread extends Thread {

        private JobParameters   mJob;
        private Context         mContext;
        private Class<? extends AppWidgetProvider> mClazz;
        private int[]           mAppWidgetIds;
        private Location        mLocation;

        UpdateThread(Context context, JobParameters job, Class<? extends AppWidgetProvider> clazz, int[] appWidgetIds) {
            mContext = context;
            mJob = job;
            mClazz = clazz;
            mAppWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {
            // Every widget is tried even after one fails, and a single failure marks the whole run
            // as failed.
            boolean failed = false;

            // Update the weather for every widget
            for (int appWidgetId : mAppWidgetIds)
                if (!updateWeather(appWidgetId)) failed = true;

            // If no widget of this class is left, stop all jobs for it
            if (failed || AppWidgetUtils.updateAllAppWidgets(mContext, mClazz)) {
                // On failure the || short-circuits, so the widgets are not redrawn and finishJob
                // asks for a reschedule; otherwise a true from updateAllAppWidgets ends the run as
                // a success.
                finishJob(mJob, !failed);
            } else {
                // Cancels both the recurring and the one-shot job for this class before ending the
                // current run.
                stopAll(mContext, mClazz, mAppWidgetIds);
                cancelJob(mJob);
            }
        }

        /**
         * Returns false with no network; any failed download also counts as failure. A widget with
         * no city set has nothing to download and returns true.
         */
        private boolean updateWeather(int appWidgetId) {
            if (!Networks.isInternetAvailable(mContext)) return false;
            long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
            // -1 marks a widget with no city chosen: it has nothing to download, which is no failure.
            if (cityId == -1L) return true;

            Uri uri;
            long lastWeatherUpdate = 0;
            long lastForecastUpdate = 0;

            // Reads the stored times of the last current-weather and forecast downloads for this
            // city. With no row or a null cursor both stay 0, so the elapsed time is the full
            // epoch time and each download is normally due.
            Cursor cursor = mContext.getContentResolver().query(
                    SimpleContract.getContentItemUri(mContext,
                            WeatherProvider.class,
                            WeatherProvider.Weather.class,
                            cityId),
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastWeatherUpdate = cursor.getLong(cursor
                            .getColumnIndex("weather_of_day_last_update"));
                    lastForecastUpdate = cursor.getLong(cursor
                            .getColumnIndex("five_day_forecast_last_update"));
                }
                cursor.close();
            }

            // One timestamp serves both checks, so they compare against the same moment.
            long currentTimeMillis = System.currentTimeMillis();
            boolean failed = false;
            StringBuilder result;

            // #1 weather of day
            if (currentTimeMillis - lastWeatherUpdate
                    >= LibSettings.OpenWeatherMap.MIN_PERIOD_CURRENT_WEATHER_UPDATE)
            {
                uri = LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId);
                // A null or empty body counts as failure and leaves the stored weather untouched.
                result = downloadUri(uri);
                if (!TextUtils.isEmpty(result)) {
                    WeatherProvider.setWeatherOfDay(mContext, cityId, result);
                } else {
                    failed = true;
                }
            }

            // #2 five days forecast
            if (currentTimeMillis - lastForecastUpdate
                    >= LibSettings.OpenWeatherMap.MIN_PERIOD_5_DAY_FORECAST_UPDATE)
            {
                // Tried even if the current-weather download failed; each part succeeds or fails
                // on its own, and both must succeed for true.
                uri = LibSettings.OpenWeatherMap.build5dayForecastUri(cityId);
                result = downloadUri(uri);
                if (!TextUtils.isEmpty(result)) {
                    WeatherProvider.set5dayForecast(mContext, cityId, result);
                } else {
                    failed = true;
                }
            }

            return !failed;
        }

        private StringBuilder downloadUri(Uri uri) {
            InputStream         in        = null;
            HttpURLConnection   conn      = null;
            StringBuilder       strBuffer = null;

            try {
                conn = Networks.openHttpConnection(uri.toString());

                conn.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0");
                conn.connect();

                in = conn.getInputStream();
                // getInputStream runs first, so for error statuses HttpURLConnection throws an
                // IOException, which the catch below turns into null; this check still rejects
                // other non-200 codes such as 204.
                final int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(CLASSNAME, "downloadUri() >> response="+responseCode);
                    return null;
                }

                byte[] buffer = new byte[8192];
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int byteCount;
                // read returns -1 at end of stream. The interrupt check lets a stopped thread give
                // up partway through the body, and finally still closes the stream and the
                // connection.
                while ((byteCount = in.read(buffer)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) return null;
                    bytes.write(buffer, 0, byteCount);
                }
                // Decoded once, with the platform charset, so a multi-byte character split
                // across reads stays whole.
                strBuffer = new StringBuilder(bytes.toString());
            } catch (Throwable t) {
                // Any exception or error yields null, so the caller marks that download as failed.
                t.printStackTrace();
                return null;
            } finally {
                // A failed close discards a body that was already read completely, so the caller
                // treats the download as failed.
                try {
                    if (in != null) in.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                    strBuffer = null;
                }
                try {
                    if (conn != null) conn.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                    strBuffer = null;
                }
            }

            // Non-null only when the read completed and both close steps succeeded.
            return strBuffer;
        }
    }
}
