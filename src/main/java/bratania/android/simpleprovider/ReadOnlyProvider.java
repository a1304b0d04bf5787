/*
 * Narrows SimpleProvider to reads: query and getType are inherited, while insert, update and
 * delete always throw UnsupportedOperationException naming the URI.
 */
package bratania.android.simpleprovider;

import android.content.ContentValues;
import android.net.Uri;

/**
 * A {@link SimpleProvider} that only answers queries; writes are refused.
 */
public class ReadOnlyProvider extends SimpleProvider {
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The exception reaches the ContentResolver caller instead of a null URI or zero count.
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
