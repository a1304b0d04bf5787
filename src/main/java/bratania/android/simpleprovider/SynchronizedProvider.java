package bratania.android.simpleprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Almost {@code ContentProvider} implementations also require background threads.
 * They need to do some heavy work to keep the UI thread to be smooth. This class
 * allows {@code SimpleProvider} users to not worry about multi-thread issues.
 */
public class SynchronizedProvider extends SimpleProvider {
    // ================================================================================
    // FIELDS
    // ================================================================================

    private final AtomicBoolean lock = new AtomicBoolean(false);

    // ================================================================================
    // METHODS
    // ================================================================================

    /**
     * Tries to acquire a lock for this {@code ContentProvider}, waiting until it is free.
     *
     * @return {@code true} if the lock was acquired
     * and {@code false} if the waiting thread was interrupted. If {@code false} is returned,
     * caller will receive {@code null} or {@code 0} result.
     */
    protected final boolean lock() {
        // This is a spin lock that polls every 1 ms, with no queueing or fairness. It is not
        // reentrant, so calling lock() again on the same thread, for example from a subclass hook,
        // waits until that thread is interrupted.
        while (true) {
            if (lock.compareAndSet(false, true))
                return true;

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Log.e("SP::EAFFE9CF::31.13.1", e.getMessage(), e);
                // When interrupted, the lock is not acquired, and the caller must return its null
                // or 0 result without calling unlock().
                return false;
            }
        }
    }

    /**
     * Unlocks.
     *
     * @return {@code true} if unlocked, {@code false} otherwise.
     */
    protected final boolean unlock() {
        // The call returns false when the lock was not held, because the compare-and-set only
        // succeeds on a true-to-false change.
        return lock.compareAndSet(true, false);
    }

    // ================================================================================
    // OVERRIDDEN METHODS
    // ================================================================================

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        if (!lock())
            return null;

        // unlock() sits in finally so the lock is released even if onInsert throws. Without it,
        // every later writer would spin until interrupted.
        try {
            return onInsert(uri, values);
        } finally {
            unlock();
        }
    }

    /**
     * Runs {@link SimpleProvider#insert(Uri, ContentValues)} while holding the lock.
     *
     * @param uri    uri
     * @param values content values
     * @return uri
     */
    protected Uri onInsert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    /**
     * Queries take no lock, so they can run at the same time as an insert, update or delete.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder) {
        return onQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Queries without acquiring the lock.
     *
     * @param uri           uri
     * @param projection    projection
     * @param selection     selection
     * @param selectionArgs selection args
     * @param sortOrder     sort order
     * @return result cursor
     */
    protected Cursor onQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                             String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!lock())
            return 0;

        try {
            return onUpdate(uri, values, selection, selectionArgs);
        } finally {
            unlock();
        }
    }

    protected int onUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!lock())
            return 0;

        try {
            return onDelete(uri, selection, selectionArgs);
        } finally {
            unlock();
        }
    }

    protected int onDelete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }
}
