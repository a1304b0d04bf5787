package bratania.android.simpleprovider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import bratania.android.simpleprovider.Sp;

/**
 * Base {@link IntentService} implementation for many cases in applications.
 * <ul>
 * <li>Support using {@link PowerManager.WakeLock}. By default this class will automatically
 * acquire a partial {@code WakeLock} if the app's permission has been granted.
 * To turn off this feature, add a meta-data field to the
 * {@code <service>} element in application's manifest file:
 * {@code <meta-data android:name="shouldUseWakeLock" android:value="false"/>}</li>
 * </ul>
 */
public abstract class BaseIntentService extends IntentService {
    private static final String CLASSNAME = BaseIntentService.class.getName();

    /**
     * Meta-data tag key if your service need to use wake lock or not: {@value}.
     */
    public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

    // ================================================================================
    // FIELDS
    // ================================================================================

    private PowerManager.WakeLock wakeLock;

    private volatile boolean destroyed = false;

    // ================================================================================
    // CONSTRUCTORS
    // ================================================================================

    /**
     * Sole constructor.
     *
     * @param name worker thread's name.
     */
    public BaseIntentService(String name) {
        super(name);
    }

    // ================================================================================
    // METHODS
    // ================================================================================

    /**
     * Default implementation of this method returns {@code true} if meta-data
     * field in this service's component is not specified.
     *
     * @see #METADATA_SHOULD_USE_WAKE_LOCK
     */
    protected boolean shouldUseWakeLock() {
        try {
            // Looking up meta-data requires this service to be declared in the manifest. If the
            // lookup fails, or the service has no meta-data, the method falls back to true.
            ServiceInfo info = getPackageManager().getServiceInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA);

            if (info.metaData != null)
                return info.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SP::EAFFE9CF::31.13.1", e.getMessage(), e);
        }

        return true;
    }

    // ================================================================================
    // OVERRIDDEN METHODS
    // ================================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        if (Sp.DEBUG)
            Log.d("SP::EAFFE9CF::31.13.1", CLASSNAME + "#onCreate()");

        destroyed = false;

        // The wake lock is taken only when both the meta-data allows it and WAKE_LOCK permission
        // is granted. Without the permission, acquire() would throw a SecurityException.
        if (shouldUseWakeLock()
                && checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock is acquired once for the service's whole lifetime, from onCreate to
            // onDestroy, rather than per intent.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        if (Sp.DEBUG)
            Log.d("SP::EAFFE9CF::31.13.1", CLASSNAME + "#onDestroy()");

        // The wake lock is released only when it is still held. Any failure here is logged and
        // swallowed so that super.onDestroy() still runs.
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Throwable e) {
            Log.e("SP::EAFFE9CF::31.13.1", e.getMessage(), e);
        }

        // The flag is set before super.onDestroy(), so work running on the worker thread can check
        // isDestroyed() and stop early. The field is volatile, so that thread sees the change.
        destroyed = true;
        super.onDestroy();
    }

    // ================================================================================
    // PROTECTED METHODS
    // ================================================================================

    /**
     * Returns {@code true} if this service is destroyed. This might useful on
     * some cases such as you call this method within some loop of heavy work,
     * if you will not process work when service has been destroyed.
     */
    protected boolean isDestroyed() {
        return destroyed;
    }
}
