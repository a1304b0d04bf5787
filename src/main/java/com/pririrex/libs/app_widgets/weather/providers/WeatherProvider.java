/*
 * Stores per-city weather text in the weather table, whose row id is the city id, with a timestamp
 * beside each of its two text columns. The static setters write through the ContentResolver with
 * update-then-insert, so the first write for a city creates its row and later writes change only
 * their own column pair. The getters read one column of a city's row. deleteOutdatedWeatherData
 * removes rows whose two timestamps are both more than seven days behind the current time.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Keep all information about weather in this {@code ContentProvider}. This info includes:
 * <ul>
 * <li>weather of day</li>
 * <li>5-day forecast</li>
 * </ul>
 */
public class WeatherProvider extends SimpleProvider {
    /**
     * This is the time when weather data are expired. This value is {@value}.
     */
    public static final long WEATHER_DATA_EXPIRATION_TIME = 7 * 24 * 60 * 60 * 1000;
    ////////////////////
    // ///// public static methods
    ////////////////////

    /**
     * Set weather of day.
     *
     * @param context   the context.
     * @param cityId    a city's id.
     * @param weather   the value.
     */
    public static void setWeatherOfDay(Context context, long cityId, CharSequence weather) {
        // The write time is stored with the text so readers can judge freshness; a null weather
        // value throws at toString.
        ContentValues values = new ContentValues();
        values.put(Weather.COLUMN_WEATHER_OF_DAY, weather.toString());
        values.put(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, System.currentTimeMillis());

        Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        ContentResolver cr = context.getContentResolver();

        // The row is first updated through the item URI. When no row matched, the city id is added
        // as _ID and a new row is inserted that holds only the id and this column pair.
        if (cr.update(contentItemUri, values, null, null) <= 0) {
            values.put(BaseColumns._ID, cityId);
            cr.insert(contentUri, values);
        }
    }

    /**
     * Set 5-day forecast.
     *
     * @param context   the context.
     * @param cityId    a city's id.
     * @param forecast  the value.
     */
    public static void set5dayForecast(Context context, long cityId, CharSequence forecast) {
        ContentValues values = new ContentValues();
        values.put(Weather.COLUMN_5_DAY_FORECAST, forecast.toString());
        values.put(Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, System.currentTimeMillis());

        Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        ContentResolver cr = context.getContentResolver();

        // Same upsert as setWeatherOfDay, touching only the forecast column and its timestamp.
        if (cr.update(contentItemUri, values, null, null) <= 0) {
            values.put(BaseColumns._ID, cityId);
            cr.insert(contentUri, values);
        }
    }

    /**
     * @return null if city does not have "weather of day" value.
     */
    public static String getWeatherOfDay(Context context, long cityId) {
        // getWeather also returns null when the city has no row at all.
        return getWeather(context, cityId, Weather.COLUMN_WEATHER_OF_DAY);
    }

    /**
     * @return null if city does not have "5-day forecast" value.
     */
    public static String get5dayForecast(Context context, long cityId) {
        // Same lookup as getWeatherOfDay, reading the forecast column instead.
        return getWeather(context, cityId, Weather.COLUMN_5_DAY_FORECAST);
    }

    /**
     * Delete weather data that are outdated.
     *
     * @param context the context
     */
    public static void deleteOutdatedWeatherData(Context context) {
        // The cutoff is seven days in milliseconds, 604,800,000, before now; with now at
        // 1,000,000,000 the cutoff is 395,200,000.
        long timestampExpired = System.currentTimeMillis() - WEATHER_DATA_EXPIRATION_TIME;
        Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // A row is deleted only when both timestamps are below the cutoff, so a recent update to
        // either column keeps the whole row.
        operations.add(ContentProviderOperation
                .newDelete(contentUri)
                .withSelection(
                        Strings.join(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, '<', timestampExpired,
                                "AND",
                                Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '<', timestampExpired), null)
                .build());

        // The delete is handed to CPOExecutor under this provider's authority to be scheduled,
        // rather than applied within this call.
        new CPOExecutor.Builder(context).authority(contentUri.getAuthority()).addOperations(operations).schedule();
    }

    @Override
    protected String getDatabaseFileName() {
        return "weather-app-widget.weather.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
    }

    @Override
    protected int getDatabaseVersion() {
        // onDatabaseUpgrade below handles the step from version 1 to this value.
        return 2;
    }

    @Override
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDatabaseUpgrade(db, oldVersion, newVersion);

        // Only the exact step from 1 to 2 is handled. Rows kept from version 1 lose their forecast
        // and get a forecast timestamp of 0, so the freshness check in
        // BaseWeatherAppWidgetProvider sees the forecast as stale and asks for a new one.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET", Weather.COLUMN_5_DAY_FORECAST, '=', "null"));
            db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET", Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '=', '0'));
        }
    }

    ////////////////////
    // ///// private methods
    ////////////////////

    private static String getWeather(Context context, long cityId, String column) {
        // Only the two text columns are accepted, so the timestamps and _ID cannot be read this
        // way; any other name throws IllegalArgumentException.
        if (!Weather.COLUMN_5_DAY_FORECAST.equals(column)
                && !Weather.COLUMN_WEATHER_OF_DAY.equals(column))
            throw new IllegalArgumentException("Invalid column: " + column);

        Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        // The row is picked by the item URI built from cityId, and the projection asks for just
        // the requested column.
        Cursor data = context.getContentResolver().query(contentItemUri, new String[]{column}, null, null, null);
        // A row whose column is null also yields null from getString, which callers cannot tell
        // apart from a missing row.
        if (data != null && data.moveToFirst()) {
            try {
                return data.getString(data.getColumnIndex(column));
            } finally {
                if (data != null)
                    data.close();
            }
        }
        // Reached when there is no row; the cursor is closed before null is returned.
        if (data != null)
            data.close();

        return null;
    }

    ////////////////////
    // ///// Inner classes
    ////////////////////

    @Table(Weather.TABLE_NAME)
    public static interface Weather extends BaseTable {
        /**
         * Table name.
         */
        String TABLE_NAME = "weather";

        /**
         * DATA_TYPE: {@link Column.Type#INTEGER}
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_WEATHER_OF_DAY_LAST_UPDATE = "weather_of_day_last_update";

        /**
         * DATA_TYPE: {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_WEATHER_OF_DAY = "weather_of_day";

        /**
         * DATA_TYPE: {@link Column.Type#INTEGER}
         * <p/>
         * milliseconds of the time that when data are downloaded.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_5_DAY_FORECAST_LAST_UPDATE = "five_day_forecast_last_update";

        /**
         * DATA_TYPE: {@link Column.Type#TEXT}
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_5_DAY_FORECAST = "five_day_forecast";
    }
}
