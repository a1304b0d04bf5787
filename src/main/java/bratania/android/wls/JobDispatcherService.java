package bratania.android.wls;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/** Sends a command (a {@link PendingIntent}) from a scheduled job; {@link CommandReceiver} uses it from API 26. */
@TargetApi(Build.VERSION_CODES.O)
public class JobDispatcherService extends JobService {

    private static final String EXTRA_COMMAND = JobDispatcherService.class.getName() + ".COMMAND";

    private static final String TAG = "WLS::JobDispatcherService";

    /**
     * Deadline 0 runs the job as soon as possible, with no constraints. Transient extras are not
     * persisted.
     */
    public static void dispatchJob(Context context, PendingIntent command) {
        final Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_COMMAND, command);
        // The command's hash is the job id, so pending jobs of different commands do not replace each other.
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(
                new JobInfo.Builder(command.hashCode(), new ComponentName(context, JobDispatcherService.class))
                        .setTransientExtras(extras).setOverrideDeadline(0).build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A canceled command is logged, and the job still ends.
        try {
            ((PendingIntent) params.getTransientExtras().getParcelable(EXTRA_COMMAND)).send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // false, because the work is done synchronously and the job finishes here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false, so a stopped job is not rescheduled.
        return false;
    }
}
