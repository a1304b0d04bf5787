/*
 * Exercises the weather content provider through its static helpers and through raw
 * ContentResolver inserts and queries at the table URI that SimpleContract derives. Rows are keyed
 * by city id in `_id` and hold a weather-of-day body and a five-day forecast body, each with its
 * own last-update stamp. The tests cover upsert by city, deletion of expired rows (polled because
 * it completes asynchronously), the upgrade from schema version 1, the group_by query parameter,
 * and the CREATE statement built from the Weather contract class.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.simpleprovider.SimpleContract;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The content URI of the Weather table, built from the provider and contract classes; `insert`
     * and `count` both use it.
     */
    private final Uri uri = SimpleContract.getContentUri(app, WeatherProvider.class, Weather.class);

    /**
     * Stores a body of "w" plus the city id, so reads can tell rows apart; for example, city 2
     * reads back "w2".
     */
    private void insert(long cityId, long weatherStamp, long forecastStamp) {
        ContentValues values = new ContentValues();
        values.put(Weather._ID, cityId);
        values.put(Weather.COLUMN_WEATHER_OF_DAY, "w" + cityId);
        values.put(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, weatherStamp);
        values.put(Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, forecastStamp);
        app.getContentResolver().insert(uri, values);
    }

    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void upsertsByCityIdAndReadsBack() {
        // The second `setWeatherOfDay` for city 42 replaces the first instead of adding a row, and
        // the forecast set in between survives, so each setter updates only its own column.
        WeatherProvider.setWeatherOfDay(app, 42, "{\"old\":1}");
        WeatherProvider.set5dayForecast(app, 42, "{\"days\":5}");
        WeatherProvider.setWeatherOfDay(app, 42, "{\"new\":2}");

        assertEquals("{\"new\":2}", WeatherProvider.getWeatherOfDay(app, 42));
        assertEquals("{\"days\":5}", WeatherProvider.get5dayForecast(app, 42));
        // A city with no row reads back null rather than throwing.
        assertNull(WeatherProvider.getWeatherOfDay(app, 7));
        // One row for city 42 proves that the three calls merged into a single upsert.
        assertEquals(1, count(uri));
    }

    @Test
    public void deletesOnlyRowsWithBothStampsExpired() throws InterruptedException {
        // Sixty seconds past the expiry limit, so these stamps stay expired despite the time the
        // test itself takes.
        long old = System.currentTimeMillis() - WeatherProvider.WEATHER_DATA_EXPIRATION_TIME - 60000;
        // Row 1 has both stamps expired, row 2 has only its weather expired and row 3 has only its
        // forecast expired; only row 1 may be deleted.
        insert(1, old, old);
        insert(2, old, System.currentTimeMillis());
        insert(3, System.currentTimeMillis(), old);

        // The delete completes after the call returns, so the count is polled for up to 100 × 50
        // ms = 5 s while it is still 3.
        WeatherProvider.deleteOutdatedWeatherData(app);
        for (int i = 0; i < 100 && count(uri) == 3; i++)
            Thread.sleep(50);

        assertNull(WeatherProvider.getWeatherOfDay(app, 1));
        assertEquals("w2", WeatherProvider.getWeatherOfDay(app, 2));
        assertEquals("w3", WeatherProvider.getWeatherOfDay(app, 3));
    }

    @Test
    public void upgradeFromVersion1ClearsTheForecasts() {
        // Opens the provider's database file directly to create a version-1 database before the
        // provider first touches it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                app.getDatabasePath("weather-app-widget.weather.3de48709-aa4a-4b07-8f7f-f3a76b854a66"), null);
        db.execSQL(SimpleContract.buildSqlCreator(Weather.class, null));
        db.execSQL("INSERT INTO weather (_id, weather_of_day, five_day_forecast, five_day_forecast_last_update)"
                + " VALUES (5, 'day', 'forecast', 456)");
        // Marking the file as version 1 makes the provider's next open run its upgrade from 1.
        db.setVersion(1);
        // Closed so that the provider opens the file itself and runs the upgrade.
        db.close();

        // After the upgrade, the forecast of city 5 is gone but its weather of the day is kept.
        assertNull(WeatherProvider.get5dayForecast(app, 5));
        assertEquals("day", WeatherProvider.getWeatherOfDay(app, 5));
        try (Cursor cursor = app.getContentResolver().query(SimpleContract.getContentItemUri(app, WeatherProvider.class, Weather.class, 5),
                new String[]{Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE}, null, null, null)) {
            cursor.moveToFirst();
            // The forecast stamp, 456 before the upgrade, now reads 0.
            assertEquals(0, cursor.getLong(0));
        }
    }

    @Test
    public void groupByParameterGroupsRows() {
        insert(1, 10, 10);
        insert(2, 10, 10);
        insert(3, 20, 20);
        // Rows 1 and 2 share the stamp 10 and row 3 has 20, so grouping by
        // `weather_of_day_last_update` yields 2 rows instead of 3.
        Uri grouped = uri.buildUpon().appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.group_by",
                Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE).build();
        assertEquals(2, count(grouped));
    }

    @Test
    public void buildsTheCreateStatementOfWeather() {
        // Pins the exact statement, column order included, with `_id` as the primary key; the null
        // second argument yields no extra clause here.
        assertEquals("CREATE TABLE IF NOT EXISTS weather (weather_of_day_last_update INTEGER, weather_of_day TEXT,"
                        + " five_day_forecast_last_update INTEGER, five_day_forecast TEXT, _id INTEGER,"
                        + " PRIMARY KEY (_id));",
                SimpleContract.buildSqlCreator(Weather.class, null));
    }
}
