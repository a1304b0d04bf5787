/*
 * Serves search suggestions for cities by reading matching rows from
 * OpenWeatherMapCitiesProvider's Cities table and copying them into a MatrixCursor laid out with
 * the SearchManager suggestion columns. onCreate must run first, because it reads the authority
 * and registers the two suggestion paths that getType and query match against. Each query is
 * bracketed by change notifications on two static URIs: the start notice goes out before any work
 * and the end notice is sent from a finally block, so an observer can tell when a lookup is in
 * progress. A city's geohash and time zone id travel together in the intent extra data column,
 * split by EXTRA_DATA_SEPARATOR.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import bratania.android.simpleprovider.ReadOnlyProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.utils.Strings;

public class OpenWeatherMapCitiesSearchSuggestionProvider extends ReadOnlyProvider {
    /**
     * Consumers split SUGGEST_COLUMN_INTENT_EXTRA_DATA on this; a geohash of 123456 and a tzid of
     * 42 give the value "123456,42".
     */
    public static final String EXTRA_DATA_SEPARATOR = ",";
    private static final String CLASSNAME = OpenWeatherMapCitiesSearchSuggestionProvider.class.getName();
    /**
     * Base for the start and end URIs. genUriQueryStart and genUriQueryEnd replace this authority
     * with one built from the package name, so only its scheme and path are kept.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CLASSNAME).build();
    private static final int DEFAULT_QUERY_LIMIT = 10;
    private static final Uri URI_QUERY_START = DUMMY_URI.buildUpon().appendPath("query_start").build();
    private static final Uri URI_QUERY_END = DUMMY_URI.buildUpon().appendPath("query_end").build();
    /**
     * Each row added in query supplies the id, city name, country code and extra data in exactly
     * this order, so the two must change together.
     */
    private static final String[] DEFAULT_COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};
    private final static int URI_SEARCH_SUGGEST = 0;
    private final static int URI_SEARCH_SUGGEST_WITH_QUERY = 1;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private String mAuthority;

    @Override
    public boolean onCreate() {
        mAuthority = SimpleProvider.getAuthorities(getContext(), getClass());
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY, URI_SEARCH_SUGGEST);
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", URI_SEARCH_SUGGEST_WITH_QUERY);
        return super.onCreate();
    }

    @Override
    public String getType(Uri uri) {
        // URIs outside the two registered paths get a null type.
        switch (mUriMatcher.match(uri)) {
            case URI_SEARCH_SUGGEST:
                return SimpleContract.getContentType(mAuthority);

            case URI_SEARCH_SUGGEST_WITH_QUERY:
                return SimpleContract.getContentItemType(mAuthority);

            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        //noinspection ConstantConditions
        getContext().getContentResolver().notifyChange(genUriQueryStart(getContext()), null);
        // The start notice goes out before the URI is matched, and the outer finally sends the end
        // notice on every exit, including the null return for unknown URIs and any exception.
        try {
            String limit;
            switch (mUriMatcher.match(uri)) {
                case URI_SEARCH_SUGGEST:
                    selection = null;
                    break;

                case URI_SEARCH_SUGGEST_WITH_QUERY:
                    // The typed text plus "%" is escaped as an SQL string literal and compared
                    // with LIKE, so "par" selects names starting with "par". A bare suggestion
                    // path leaves the selection null and matches every city.
                    selection = Strings.join("name", "LIKE", DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
                    break;

                default:
                    return null;
            }
            // The limit string is passed as the sortOrder argument, so rows are ordered by
            // country, then name, and capped; a limit parameter of "5" gives "country,name LIMIT
            // 5". A missing parameter makes parseInt receive null and throw, as does non-numeric
            // text, and the default of 10 is used instead.
            try {
                /*
                Try to get limit from URI.  If OK, then it'll be maximum rows will be returned from the query of cities
                 */
                int queryLimit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
                limit = Strings.join("country,name", "LIMIT", queryLimit);
            } catch (Throwable t) {
                t.printStackTrace();
                /*
                Default query limit is used if failed.
                 */
                limit = Strings.join("country,name", "LIMIT", DEFAULT_QUERY_LIMIT);
            }
            // The group_by query parameter carries "country,name" to the cities provider, together
            // with the selection and the sort-and-limit string built above.
            Cursor data = getContext().getContentResolver().query(
                    SimpleContract.getContentUri(
                            getContext(),
                            OpenWeatherMapCitiesProvider.class,
                            OpenWeatherMapCitiesProvider.Cities.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.group_by",
                                    Strings.joinWith(',', new Object[]{"country", "name"}))
                            .build(),
                    null, selection, null, limit);
            MatrixCursor cursor = new MatrixCursor(DEFAULT_COLUMNS);
            // Observers of the suggestion URI the caller used are attached to the returned cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            try {
                // A null or empty source still yields an empty cursor with the suggestion columns,
                // never null.
                if (data == null || !data.moveToFirst())
                    return cursor;

                // Column indexes are looked up once by name, before the row loop.
                int cpIndex_rowId = data.getColumnIndex("_id");
                int cpIndex_cityName = data.getColumnIndex("name");
                int cpIndex_countryCode = data.getColumnIndex("country");
                int cpIndex_cityGeoHash = data.getColumnIndex("int_geohash");
                int cpIndex_cityTzId = data.getColumnIndex("tzid");

                do {
                    // Each source row becomes one suggestion. The _id is copied, the name becomes
                    // the first text line and the country the second, and the geohash and tzid are
                    // both read as longs and joined by the separator.
                    cursor.newRow()
                            .add(data.getLong(cpIndex_rowId))
                            .add(data.getString(cpIndex_cityName))
                            .add(data.getString(cpIndex_countryCode))
                            .add(data.getLong(cpIndex_cityGeoHash) + EXTRA_DATA_SEPARATOR + data.getLong(cpIndex_cityTzId));
                } while (data.moveToNext());
            } finally {
                // The source cursor is closed on every path once its rows are copied, while the
                // MatrixCursor holds its own values and is returned open.
                if (data != null)
                    data.close();
            }

            return cursor;
        } finally {
            //noinspection ConstantConditions
            getContext().getContentResolver().notifyChange(genUriQueryEnd(getContext()), null);
        }
    }

    /**
     * Both generators build the same authority from the package name plus a fixed suffix and
     * differ only in path, so an observer needs the app's package name to register for them.
     */
    public static Uri genUriQueryStart(Context context) {
        return URI_QUERY_START.buildUpon()
                .authority(
                        context.getPackageName()
                                + ".weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66")
                .build();
    }

    public static Uri genUriQueryEnd(Context context) {
        return URI_QUERY_END.buildUpon()
                .authority(
                        context.getPackageName()
                                + ".weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66")
                .build();
    }
}
