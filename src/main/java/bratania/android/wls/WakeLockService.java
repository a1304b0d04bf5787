package bratania.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the services of this library: a subclass does its work on the UI thread, then {@link #sendPostPendingIntents(Intent)
 * sends} the pending intents that its start intent carries, and the service stops. Also holds keyed partial wake locks.
 */
public class WakeLockService extends Service {

    public static final String EXTRA_POST_PENDING_INTENTS = WakeLockService.class.getName() + ".POST_PENDING_INTENTS";

    private static final String TAG = "WLS::WakeLockService";

    /**
     * One lock per key, shared by all callers in the process. The synchronized static method
     * guards it.
     */
    private static final Map<String, PowerManager.WakeLock> WAKE_LOCKS = new HashMap<>();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** Holds the partial wake lock of {@code key} for {@code timeoutMillis}; acquiring it again restarts the time. */
    public static synchronized void acquirePartialWakeLock(Context context, String key, long timeoutMillis) {
        PowerManager.WakeLock wakeLock = WAKE_LOCKS.get(key);
        if (wakeLock == null) {
            wakeLock = ((PowerManager) context.getApplicationContext().getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WLS:" + key);
            // Not reference counted, so repeated acquires need no matching releases, and a single
            // release frees the lock.
            wakeLock.setReferenceCounted(false);
            WAKE_LOCKS.put(key, wakeLock);
        }
        wakeLock.acquire(timeoutMillis);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base runs no command of its own: a null intent (restart) or an action no subclass took only ends the start.
        stopSelf(startId);
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    protected void postToUiThread(Runnable runnable) {
        // Runs on the main looper, even when called from another thread.
        uiHandler.post(runnable);
    }

    /** Sends the post pending intents of a start intent whose work is done, then stops the service. */
    protected void sendPostPendingIntents(Intent intent) {
        // Each item must be a PendingIntent, or the cast throws. A canceled intent is logged, and
        // the rest are still sent.
        final Parcelable[] pendingIntents = intent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents != null)
            for (Parcelable pendingIntent : pendingIntents)
                try {
                    ((PendingIntent) pendingIntent).send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
        // stopSelf() without a start id stops the service even if newer starts are still pending.
        stopSelf();
    }

    /** Builds an intent to start a {@link WakeLockService}. */
    public static class IntentBuilder {

        private final Intent intent;

        private boolean autoBuildUriForPendingIntent;

        public IntentBuilder(Context context, Class<? extends WakeLockService> serviceClass, String action, Uri data) {
            intent = new Intent(action, data, context, serviceClass);
        }

        /** Whether each built intent gets its own data URI, so that pending intents made of them stay apart. */
        public void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent) {
            this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
        }

        protected Intent getIntent() {
            return intent;
        }

        /** Pending intents to send once the work is done. None or {@code null} to remove. */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setPostPendingIntents(PendingIntent... pendingIntents) {
            if (pendingIntents != null && pendingIntents.length > 0)
                intent.putExtra(EXTRA_POST_PENDING_INTENTS, pendingIntents);
            else intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
            // Unchecked: the caller chooses T, and a wrong type fails with ClassCastException at
            // the call site.
            return (T) this;
        }

        public Intent build() {
            // The copy keeps the builder reusable, so each build starts from the same intent.
            final Intent result = new Intent(intent);
            if (autoBuildUriForPendingIntent) {
                final Uri data = intent.getData();
                // PendingIntent matching ignores extras but compares data. A unique fragment, such
                // as wls:#<uuid> when there is no data, keeps the pending intents distinct.
                result.setData((data != null ? data.buildUpon() : new Uri.Builder().scheme("wls"))
                                       .fragment(UUID.randomUUID().toString()).build());
            }
            return result;
        }
    }// IntentBuilder
}
