/*
 * Static factory of ContentProviderOperation builders; newDelete returns the platform's delete
 * builder for the URI.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

/**
 * Builders of {@link ContentProviderOperation}.
 */
public final class CPOBuilder {
    private CPOBuilder() {
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }
}
