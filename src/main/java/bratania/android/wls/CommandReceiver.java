package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/** Utility methods for acquiring partial wake locks with commands. */
public class CommandReceiver extends BroadcastReceiver {

    private static final String ID = "3f41afaa-eab3189e-c0ff4bcc-06302bd7." + CommandReceiver.class.getSimpleName();

    private static final String EXTRA_COMMAND = ID + ".COMMAND";

    private static final String EXTRA_SERVICE = ID + ".SERVICE";

    private static final String EXTRA_WAKEUP_TIME = ID + ".WAKEUP_TIME";

    /**
     * Fixed base URI; appended action and key segments give each scheduled pending intent its own
     * identity.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
                                                    .authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
                                                    .appendPath(ID).build();

    private static final String ACTION_RUN_COMMAND = ID + ".RUN_COMMAND";

    private static final String ACTION_RUN_FOREGROUND_SERVICE = ID + ".RUN_FOREGROUND_SERVICE";

    private static final String TAG = "WLS::AA65E7A2::12.16.0";

    public static PendingIntent getPendingIntentForCommand(Context context, PendingIntent command,
                                                           Object key, long wakeupTimeInMillis) {
        // Request code 0 is shared; pending intents stay distinct through the data URI holding the
        // key, and FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same key.
        return PendingIntent.getBroadcast(
                context, 0,/* requestCode */
                new Intent(ACTION_RUN_COMMAND, DUMMY_URI.buildUpon().appendPath(ACTION_RUN_COMMAND)
                                                        .appendQueryParameter(EXTRA_COMMAND, key.toString()).build(),
                           context, CommandReceiver.class)
                        .putExtra(CommandReceiver.EXTRA_COMMAND, command).putExtra(EXTRA_WAKEUP_TIME, wakeupTimeInMillis),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Schedule a command with wakeup time. <strong>Note:</strong> this method is for internal use only, that means API is
     * subjected to be changed in the future.
     *
     * @param context
     *            context.
     * @param command
     *            the command to run.
     * @param key
     *            key to identify the {@code command}. Only saved with its {@link String#toString() toString()} value.
     * @param triggerAtMillis
     *            when the alarm will be triggered.
     * @param wakeupTimeInMillis
     *            wakeup time. {@code -1} for no wakelock.
     */
    public static void scheduleCommand(Context context, PendingIntent command, Object key, long triggerAtMillis,
                                       long wakeupTimeInMillis) {
        final int alarmType;//@formatter:off
        // Non-negative wakeup times use RTC_WAKEUP; negative ones use RTC, which fires only once
        // the device is awake.
        if (wakeupTimeInMillis >= 0)    alarmType = AlarmManager.RTC_WAKEUP;
        else /*wakeupTimeInMillis < 0*/ alarmType = AlarmManager.RTC;
        //@formatter:on
        final PendingIntent pendingIntent = getPendingIntentForCommand(context, command, key, wakeupTimeInMillis);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 set() may be deferred by the system, so setExact keeps the trigger time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(alarmType, triggerAtMillis, pendingIntent);
        else /* API level < 19 */
            am.set(alarmType, triggerAtMillis, pendingIntent);
    }

    /**
     * Schedule an intent start foreground service with wakeup time. <strong>Note:</strong> this method is for internal use only,
     * that means API is subjected to be changed in the future.
     *
     * @param context
     *            context.
     * @param service
     *            the intent to start the service.
     * @param key
     *            key to identify the {@code service}. Only saved with its {@link String#toString() toString()} value.
     * @param triggerAtMillis
     *            when the alarm will be triggered.
     * @param wakeupTimeInMillis
     *            wakeup time. {@code -1} for no wakelock.
     */
    public static void scheduleForegroundService(Context context, Intent service, String key, long triggerAtMillis,
                                                 long wakeupTimeInMillis) {
        final int alarmType;//@formatter:off
        if (wakeupTimeInMillis >= 0)    alarmType = AlarmManager.RTC_WAKEUP;
        else /*wakeupTimeInMillis < 0*/ alarmType = AlarmManager.RTC;
        //@formatter:on
        //@formatter:off
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0,/* requestCode */
                new Intent(ACTION_RUN_FOREGROUND_SERVICE,
                           DUMMY_URI.buildUpon()
                                    .appendPath(ACTION_RUN_FOREGROUND_SERVICE)
                                    .appendPath(key)
                                    .build(),
                           context, CommandReceiver.class)
                        .putExtra(CommandReceiver.EXTRA_SERVICE, service)
                        .putExtra(EXTRA_WAKEUP_TIME, wakeupTimeInMillis),
                PendingIntent.FLAG_UPDATE_CURRENT);
        //@formatter:on
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(alarmType, triggerAtMillis, pendingIntent);
        else /* API level < 19 */
            am.set(alarmType, triggerAtMillis, pendingIntent);
    }

    /**
     * Cancel schedule for a command. <strong>Note:</strong> this method is for internal use only, that means API is subjected to
     * be changed in the future.
     *
     * @param context
     *            context.
     * @param command
     *            the command to schedule before.
     * @param key
     *            the key of the command to schedule before.
     */
    public static void cancelScheduleForCommand(Context context, PendingIntent command, Object key) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                                                                .cancel(getPendingIntentForCommand(context, command, key, 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, including a missing extra or a cancelled pending intent, is logged and
        // swallowed so the broadcast never crashes the process.
        try {
            final String action = intent.getAction();
            final boolean canAcquirePartialWakeLock = (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK)
                                                       == PackageManager.PERMISSION_GRANTED);
            if (ACTION_RUN_COMMAND.equals(action)) {
                final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
                if (canAcquirePartialWakeLock) {
                    final long wakeupTimeInMillis = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                    // Zero and negative times acquire no wake lock; scheduling uses a wakeup alarm
                    // for zero, so zero wakes the device without holding a lock.
                    if (wakeupTimeInMillis > 0) {
                        // The key is read back from the query parameter written by
                        // getPendingIntentForCommand; a URI without it throws
                        // NullPointerException, caught below.
                        final String key = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                        Log.i(TAG, ID + "#onReceive() >> acquiring partial wake lock in "
                                   + wakeupTimeInMillis + "ms, for " + key);
                        WakeLockService.acquirePartialWakeLock(context, key, wakeupTimeInMillis);
                    }// if (wakeupTimeInMillis > 0)
                }// if (canAcquirePartialWakeLock)
                // From API 26, the command goes through JobDispatcherService instead of being sent
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    JobDispatcherService.dispatchJob(context, command);
                else /* API 25 and lower */
                    command.send();
            } else if (ACTION_RUN_FOREGROUND_SERVICE.equals(action)) {
                final Intent service = intent.getParcelableExtra(EXTRA_SERVICE);
                if (canAcquirePartialWakeLock) {
                    final long wakeupTimeInMillis = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                    if (wakeupTimeInMillis > 0) {
                        // The key is the last path segment appended by scheduleForegroundService,
                        // so a key containing a slash yields only its tail.
                        final String key = intent.getData().getLastPathSegment().trim();
                        Log.i(TAG, ID + "#onReceive() >> acquiring partial wake lock in "
                                   + wakeupTimeInMillis + "ms, for " + key);
                        WakeLockService.acquirePartialWakeLock(context, key, wakeupTimeInMillis);
                    }// if (wakeupTimeInMillis > 0)
                }// if (canAcquirePartialWakeLock)
                // From API 26, a service started from the background must be a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(service);
                else context.startService(service);
            }// ACTION_RUN_FOREGROUND_SERVICE.equals(action)
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }
}
