/*
 * Checks that commands and foreground services handed to CommandReceiver are scheduled as alarms
 * and carried out when those alarms fire. Each test schedules through the static API, fires
 * whatever alarms the shadow AlarmManager holds and drains the main looper. It then inspects
 * Robolectric's records of wake locks, pending jobs, broadcasts and started services. The first
 * test follows a command from its alarm to a held wake lock and a JobScheduler job, whose start it
 * drives by hand through JobDispatcherService.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shadow of the application's AlarmManager, through which the tests read and fire the alarms
     * the scheduling code sets.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * The command under test, a broadcast of test.COMMAND, which the first test looks for among
     * the broadcasts the app has sent.
     */
    private final PendingIntent command = PendingIntent.getBroadcast(app, 0, new Intent("test.COMMAND"),
                                                                     PendingIntent.FLAG_IMMUTABLE);

    /**
     * Fires every alarm scheduled so far, then idles the main looper so that receivers and
     * handlers run before the test checks their effects.
     */
    private void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsACommandWhenItsAlarmFires() {
        // Granted before scheduling, since the assertion below expects a held wake lock once the
        // alarm fires.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        CommandReceiver.scheduleCommand(app, command, "key", 1000, 5000);
        fireAlarms();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Takes the first pending job, which the fired alarm is expected to have scheduled, and
        // starts it by hand.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        // Only the job's id and transient extras are copied into the hand-built JobParameters;
        // every other field is null, zero or false.
        Robolectric.buildService(JobDispatcherService.class).create().get().onStartJob(new JobParameters(
                null, null, job.getId(), null, job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        // Lets work the job posted to the main looper run, so the command's broadcast exists
        // before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.COMMAND".equals(i.getAction())));
    }

    @Test
    public void cancelledCommandIsNotScheduled() {
        CommandReceiver.scheduleCommand(app, command, "key", 1000, 5000);
        // Cancelling with the same command and key must remove the alarm that scheduling just set,
        // leaving none.
        CommandReceiver.cancelScheduleForCommand(app, command, "key");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void startsAScheduledForegroundService() {
        CommandReceiver.scheduleForegroundService(app, new Intent(app, AmateurClipboardService.class), "key", 1000, -1);
        fireAlarms();
        // Only the alarm's effect is checked: the next started service must be
        // AmateurClipboardService.
        assertEquals(AmateurClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
