/*
 * Keeps an AlarmManager schedule that refreshes every widget of a provider subclass. The static
 * helpers send a broadcast to the concrete subclass, and its onReceive turns that broadcast into
 * setting or cancelling an alarm. When the alarm fires, onUpdateAllAppWidgets runs. For intervals
 * under a minute, the next one-shot alarm is then set again. Intervals of a minute or more use a
 * repeating alarm instead. Scheduling cancels the alarm when the provider has no widgets placed.
 */
package com.pririrex.libs.commons.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.pririrex.libs.commons.utils.IntentUtils;

public class BaseAppWidgetProvider extends AppWidgetProvider {

    private static final String CLASSNAME = "com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider";

    private static final String ACTION_UPDATE_ALL_APP_WIDGETS = BaseAppWidgetProvider.class.getName() + ".UPDATE_ALL_APP_WIDGETS";
    private static final String ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = BaseAppWidgetProvider.class.getName() + ".SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";
    private static final String ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS = BaseAppWidgetProvider.class.getName() + ".CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS";

    private static final String EXTRA_UPDATE_INTERVAL = BaseAppWidgetProvider.class.getName() + ".UPDATE_INTERVAL";

    //---------- BEGIN: Schedule/Update all app widgets ----------//

    public static void scheduleToUpdateAllAppWidgets(Context context, Class<? extends BaseAppWidgetProvider> clazz, long intervalInMillis) {
        Intent intent = new Intent(ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS, null, context, clazz);
        intent.putExtra(EXTRA_UPDATE_INTERVAL, intervalInMillis);

        context.sendBroadcast(intent);
    }
    //  :scheduleToUpdateAllAppWidgets()

    public static void cancelScheduleToUpdateAllAppWidgets(Context context, Class<? extends BaseAppWidgetProvider> clazz) {
        Intent intent = new Intent(ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS, null, context, clazz);

        context.sendBroadcast(intent);
    }
    //  :cancelScheduleToUpdateAllAppWidgets()

    //----------  :END Schedule/Update all app widgets  ----------//

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            onUpdateAllAppWidgets(context);

            //	Schedule again if "update interval" present, and a valid one.
            long updateIntervalInMillis = intent.getLongExtra(EXTRA_UPDATE_INTERVAL, 0L);
            // Only intervals under a minute are set again here, since those were one-shot alarms;
            // e.g. 30000 sets it again, while 60000 (repeating) and 0 (extra missing) do not.
            if (updateIntervalInMillis > 0 && updateIntervalInMillis < DateUtils.MINUTE_IN_MILLIS)
                scheduleToUpdateAllAppWidgets(context, updateIntervalInMillis);

            return;
        }  //  ACTION_UPDATE_ALL_APP_WIDGETS

        if (ACTION_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            // A missing interval extra yields -1, which the scheduler ignores.
            scheduleToUpdateAllAppWidgets(context, intent.getLongExtra(EXTRA_UPDATE_INTERVAL, -1L));
            return;
        }

        if (ACTION_CANCEL_SCHEDULE_TO_UPDATE_ALL_APP_WIDGETS.equals(action)) {
            cancelScheduleToUpdateAllAppWidgets(context);
            return;
        }

        // Any other action goes to the standard AppWidgetProvider dispatch.
        super.onReceive(context, intent);
    }  //  onReceive()

    /**
     * Update all app widgets.  In this class, this method is empty.
     */
    protected void onUpdateAllAppWidgets(Context context) {

    }

    protected ComponentName getComponentName(Context context) {
        // Built from the runtime class, so each subclass looks up only its own widgets.
        return new ComponentName(context, this.getClass());
    }

    /**
     * Request code 0 plus the same action and component always match the same PendingIntent;
     * FLAG_UPDATE_CURRENT replaces its interval extra, and since extras are not compared, cancel
     * can match it with any interval.
     */
    private PendingIntent getPendingIntentToUpdateAllAppWidgets(Context context, long updateInterval) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_UPDATE_ALL_APP_WIDGETS, null, context, this.getClass())
                        .putExtra(EXTRA_UPDATE_INTERVAL, updateInterval),
                IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    protected void scheduleToUpdateAllAppWidgets(Context context, long updateIntervalInMillis) {
        // A zero or negative interval changes nothing, leaving any existing alarm in place.
        if (updateIntervalInMillis <= 0)
            return;

        //	If there're no app widgets, cancel the update scheduling.
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(getComponentName(context));
        if (appWidgetIds == null || appWidgetIds.length < 1) {
            cancelScheduleToUpdateAllAppWidgets(context);
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = getPendingIntentToUpdateAllAppWidgets(context, updateIntervalInMillis);

        // RTC alarms do not wake the device. A repeating alarm first fires now; a shorter interval
        // gets a window of one interval starting one interval from now, e.g. 30000 fires 30 to 60
        // s later.
        if (updateIntervalInMillis >= DateUtils.MINUTE_IN_MILLIS)
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), updateIntervalInMillis, pIntent);
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setWindow(AlarmManager.RTC, System.currentTimeMillis() + updateIntervalInMillis, updateIntervalInMillis, pIntent);
            else
                am.set(AlarmManager.RTC, System.currentTimeMillis() + updateIntervalInMillis, pIntent);
    }
    //  :scheduleToUpdateAllAppWidgets()

    protected void cancelScheduleToUpdateAllAppWidgets(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(getPendingIntentToUpdateAllAppWidgets(context, 0));
    }
    //  :cancelScheduleToUpdateAllAppWidgets()

}
