/*
 * Starts an activity from inside a short-lived started service: either the component named in the
 * start intent or the system date settings. Callers build the start intent with one of the two
 * static factories, and each factory gives the intent a unique data URI so that separate
 * PendingIntents can be made from them. On API 26 and up the service enters the foreground with a
 * quiet notification as soon as it is created, and leaves the foreground when destroyed.
 * onStartCommand launches the activity, logs any launch failure and stops itself for that start
 * id.
 */
package com.pririrex.libs.commons.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pririrex.libs.commons.R;

public class AppShortcutService extends Service {
    private static final String CLASSNAME = AppShortcutService.class.getName();

    /**
     * onStartCommand acts only on these two action strings; any other action goes to the default
     * Service handling.
     */
    public static final String ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT";
    public static final String ACTION_LAUNCH_DATE_SETTINGS = CLASSNAME + ".LAUNCH_DATE_SETTINGS";

    /**
     * Holds a ComponentName as a Parcelable, which onStartCommand reads back with
     * getParcelableExtra.
     */
    public static final String EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";

    public static Intent newIntentToLaunchAppShortcut(Context context, ComponentName componentName) {
        Intent intent = new Intent(ACTION_LAUNCH_APP_SHORTCUT, null, context, AppShortcutService.class);
        intent.putExtra(EXTRA_APP_SHORTCUT, componentName);
        // The data is the URI of a copy that carries the component as a string (toUri leaves out the
        // ComponentName extra), so intents for different components stop comparing equal and cannot
        // share one PendingIntent.
        intent.setData(Uri.parse(new Intent(intent).putExtra(EXTRA_APP_SHORTCUT, componentName.flattenToString())
                .toUri(Intent.URI_INTENT_SCHEME)));  // make intent unique
        return intent;
    }

    public static Intent newIntentToLaunchDateSettings(Context context) {
        Intent intent = new Intent(ACTION_LAUNCH_DATE_SETTINGS, null, context, AppShortcutService.class);
        // Date-settings intents carry no extras, so every one built gets the same URI, and they
        // compare equal to each other.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));  // make intent unique
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            moveToForeground(this);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AppShortcutService.this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction())) {
            ComponentName componentName = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
            // Without a component there is nothing to launch, so the call returns the default
            // result and, unlike the branches below, does not stop the service.
            if (componentName == null)
                return super.onStartCommand(intent, flags, startId);
            Intent appShortcutIntent = new Intent().setComponent(componentName);
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            appShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(appShortcutIntent);
            }
            catch (Throwable tr) {
                Log.e(CLASSNAME, tr.getMessage(), tr);
            }
            // stopSelf(startId) stops the service only if no later start has arrived, so
            // overlapping requests keep it running until the last one is handled.
            stopSelf(startId);
            return START_REDELIVER_INTENT;
        }
        else if (ACTION_LAUNCH_DATE_SETTINGS.equals(intent.getAction())) {
            Intent dateSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            dateSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(dateSettingsIntent);
            }
            catch (Throwable tr) {
                Log.e(CLASSNAME, tr.getMessage(), tr);
            }
            stopSelf(startId);
            return START_REDELIVER_INTENT;
        }
        else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void moveToForeground(Context context) {
        // 42 is a fixed notification id; buildNotification returns null when no
        // NotificationManager is available.
        startForeground(42, buildNotification(context));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return null;

        String contentTitle = context.getString(R.string.nw_commons__text__starting_app);
        String channelName = context.getString(R.string.nw_commons__text__starting_app_notification_channel_name);

        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the one channel, so repeating this
            // on every onCreate adds nothing. Low importance and no lights, vibration or sound
            // keep the notification quiet.
            NotificationChannel channel = new NotificationChannel("app_shortcut_service", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channel.getId());
        }
        else {
            builder = new NotificationCompat.Builder(context);
        }
        // Sound off and minimum priority apply to the builder itself; on API 26 and up the channel
        // settings above decide how the notification behaves.
        builder.setContentTitle(contentTitle)
                .setSound(null)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }
}
