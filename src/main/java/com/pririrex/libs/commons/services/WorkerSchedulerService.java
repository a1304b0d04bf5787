/*
 * Turns a worker class name and a set of extras into a uniquely named WorkManager request. This
 * happens either directly through Builder.schedule or later, when a PendingIntent from
 * Builder.buildPendingIntent starts this service. Both paths give the request a fresh random
 * worker id, convert the intent extras into WorkManager Data, and park a ParcelableData in the
 * shared static map under that id until acquireParcelableData removes it. The unique work name
 * comes from JobUtils.createTag over the worker class, the widget ids and the action plus tag
 * extra. Enqueuing uses REPLACE, so scheduling the same combination again supersedes the earlier
 * request, and cancel rebuilds the same name to remove it.
 */
package com.pririrex.libs.commons.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.pririrex.libs.commons.utils.IntentUtils;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.utils.ParcelableData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WorkerSchedulerService extends Service {
    private static final String CLASSNAME = WorkerSchedulerService.class.getName();
    private static final String TAG = WorkerSchedulerService.class.getSimpleName();

    public static final String EXTRA_WORKER_ID = CLASSNAME + ".WORKER_ID";
    public static final String EXTRA_WORKER_CLASS_NAME = CLASSNAME + ".WORKER_CLASS_NAME";
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";
    public static final String EXTRA_ACTION = CLASSNAME + ".ACTION";

    /**
     * Shared by both scheduling paths and any thread; an entry stays until acquireParcelableData
     * takes it.
     */
    public static final Map<String, ParcelableData> mParcelableData = Collections.synchronizedMap(new HashMap<String, ParcelableData>());

    public static ParcelableData acquireParcelableData(@NonNull String workerId) {
        // Removing rather than reading hands the data over once: a second call with the same id
        // returns null.
        return mParcelableData.remove(workerId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            //noinspection unchecked
            Class<? extends ListenableWorker> clazz = (Class<? extends ListenableWorker>) Class.forName(intent.getStringExtra(EXTRA_WORKER_CLASS_NAME));
            String workerId = UUID.randomUUID().toString();

            intent.putExtra(EXTRA_WORKER_ID, workerId);

            ParcelableData parcelableData = new ParcelableData();
            Data data = JobUtils.convert(intent.getExtras(), parcelableData);
            mParcelableData.put(workerId, parcelableData);
            // Started through a PendingIntent, the service knows no tag extra, recurrence or
            // delay, so here it enqueues a one-time request with no delay and a null tag extra.
            scheduleWork(WorkerSchedulerService.this, clazz, data, null, false, 0);
        }
        catch (Throwable tr) {
            Log.e(TAG, tr.getMessage(), tr);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Collects everything into one intent aimed at this service. That intent is the single source
     * for schedule, cancel and buildPendingIntent, so each of them sees the same extras.
     */
    public static class Builder {
        private final Context mContext;
        private final Intent mIntent;
        private String mTagExtra;
        private boolean mRecurring;
        private int mDelaySeconds;

        public Builder(
                @NonNull Context context,
                @NonNull Class<? extends ListenableWorker> workerClass
        ) {
            mContext = context;
            mIntent = new Intent(context, WorkerSchedulerService.class);
            mIntent.putExtra(EXTRA_WORKER_CLASS_NAME, workerClass.getName());
        }

        public Builder appWidgetId(int appWidgetId) {
            // Either widget-id setter replaces the array; a single id is stored as a one-element
            // array so both read back the same way.
            mIntent.putExtra(EXTRA_APP_WIDGET_IDS, new int[] { appWidgetId });
            return this;
        }

        public Builder appWidgetIds(int[] appWidgetIds) {
            mIntent.putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return this;
        }

        public Builder addExtra(String name, boolean value) {
            mIntent.putExtra(name, value);
            return this;
        }

        public Builder addExtra(String name, String value) {
            mIntent.putExtra(name, value);
            return this;
        }

        public Builder action(String action) {
            mIntent.putExtra(EXTRA_ACTION, action);
            return this;
        }

        /**
         * Only joins the unique work name; it is not put into the intent, so the PendingIntent
         * path never sees it.
         */
        public Builder tagExtra(String tagExtra) {
            mTagExtra = tagExtra;
            return this;
        }

        /**
         * Seconds. scheduleWork uses this one value as the initial delay, the linear backoff step
         * and, for recurring work, the repeat period.
         */
        public Builder delay(int delaySeconds) {
            mDelaySeconds = delaySeconds;
            return this;
        }

        public Builder recurring() {
            mRecurring = true;
            return this;
        }

        public PendingIntent buildPendingIntent() {
            // Intents that differ only in extras compare equal and would share one PendingIntent, so
            // the intent's URI, extras included, is set as its data. toUri leaves out int arrays,
            // so the widget ids go into it as text.
            final Intent uriIntent = new Intent(mIntent).putExtra(EXTRA_APP_WIDGET_IDS, Arrays.toString(mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS)));
            return PendingIntent.getService(mContext, 0, new Intent(mIntent).setData(Uri.parse(uriIntent.toUri(Intent.URI_INTENT_SCHEME))), IntentUtils.withImmutable(0));
        }

        public void schedule() {
            try {
                //noinspection unchecked
                Class<? extends ListenableWorker> clazz = (Class<? extends ListenableWorker>) Class.forName(mIntent.getStringExtra(EXTRA_WORKER_CLASS_NAME));
                String workerId = UUID.randomUUID().toString();
                // The id is written into the builder's own intent, so calling schedule again
                // replaces it with a new id and a new map entry.
                mIntent.putExtra(EXTRA_WORKER_ID, workerId);

                ParcelableData parcelableData = new ParcelableData();
                Data data = JobUtils.convert(mIntent.getExtras(), parcelableData);
                mParcelableData.put(workerId, parcelableData);
                scheduleWork(mContext, clazz, data, mTagExtra, mRecurring, mDelaySeconds);
            }
            catch (Throwable tr) {
                Log.e(TAG, tr.getMessage(), tr);
            }
        }

        public void cancel() {
            try {
                //noinspection unchecked
                Class<? extends ListenableWorker> clazz = (Class<? extends ListenableWorker>) Class.forName(mIntent.getStringExtra(EXTRA_WORKER_CLASS_NAME));
                int[] appWidgetIds = mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                String action = mIntent.getStringExtra(EXTRA_ACTION);
                // Cancelling needs the same class, widget ids, action and tag extra as scheduling
                // did, since only matching values rebuild the same unique work name.
                cancelWork(mContext, clazz, appWidgetIds, action, mTagExtra);
            }
            catch (Throwable tr) {
                Log.e(TAG, tr.getMessage(), tr);
            }
        }
    }

    private static void scheduleWork(
            @NonNull Context context,
            @NonNull Class<? extends ListenableWorker> workerClass,
            @NonNull Data data,
            @Nullable String tagExtra,
            boolean recurring,
            int intervalSeconds) {
        int[] appWidgetIds = data.getIntArray(EXTRA_APP_WIDGET_IDS);
        String action = data.getString(EXTRA_ACTION);

        // For example, recurring with delay(900) asks for a 900-second period, a 900-second first
        // delay and a 900-second linear backoff. A one-time request with no delay set is given 0
        // for both delay and backoff.
        WorkRequest.Builder<?, ?> workRequestBuilder = (recurring)
                ? new PeriodicWorkRequest.Builder(workerClass, intervalSeconds, TimeUnit.SECONDS)
                : new OneTimeWorkRequest.Builder(workerClass);
        WorkRequest workRequest = workRequestBuilder
                .setInputData(data)
                .setInitialDelay(intervalSeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, intervalSeconds, TimeUnit.SECONDS)
                .build();

        // String.format turns a null action or tag extra into the text "null", so leaving either
        // unset still gives a fixed, repeatable name.
        String tag = JobUtils.createTag(workerClass.getName(), appWidgetIds, String.format("%s%s", action, tagExtra));

        // REPLACE cancels any unfinished work under the same name and enqueues this request in its
        // place.
        if (recurring)
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) workRequest);
        else
            WorkManager.getInstance(context).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) workRequest);
    }

    private static void cancelWork(
            @NonNull Context context,
            @NonNull Class<? extends ListenableWorker> workerClass,
            int[] appWidgetIds,
            @Nullable String action,
            @Nullable String tagExtra) {
        String tag = JobUtils.createTag(workerClass.getName(), appWidgetIds, String.format("%s%s", action, tagExtra));
        WorkManager.getInstance(context).cancelUniqueWork(tag);
    }
}
