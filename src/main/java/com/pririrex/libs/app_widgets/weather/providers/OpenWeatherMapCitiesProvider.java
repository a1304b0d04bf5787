/*
 * Content provider with two tables, cities and time zones, seeded from a bundled CSV asset when
 * query first runs on a provider instance. fill checks whether the cities table has rows; if it is
 * empty, it parses each line, gives each distinct time zone string a sequential row id, and stores
 * city coordinates as one Geohash12 integer. cursorToCity turns a row back into a City, decoding
 * the geohash to latitude and longitude. findNearestCity scans every city and keeps the one
 * nearest to a location.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;

import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The cities that OpenWeatherMap knows, by their OpenWeatherMap ids, with their time zones. The
 * rows come from the asset {@value #ASSET_CITIES} ("id,name,country,latitude,longitude,time zone"
 * per line) on the first query.
 */
public class OpenWeatherMapCitiesProvider extends SimpleProvider {
    private static final String ASSET_CITIES = "weather/cities.csv";

    /**
     * Per-instance flag set by fill; once true, later queries skip the emptiness check. It is read
     * and written only inside the synchronized fill.
     */
    private boolean mFilled;

    public static class City {
        public final long id;
        public final String name;
        public final String country;
        public final double latitude, longitude;
        /** Id of a {@link TimeZones} row, or -1 for none. */
        public final long tzid;

        public City(long id, String name, String country, double lat, double lng, long tzid) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.latitude = lat;
            this.longitude = lng;
            this.tzid = tzid;
        }
    }

    public static City cursorToCity(Cursor cursor) {
        // The decoded array holds latitude first, then longitude, as used below.
        double[] latLng = Geohash12.decode(cursor.getLong(cursor.getColumnIndex(Cities.COLUMN_INT_GEOHASH)));
        // A projection may omit the tzid column (index -1); that case and a null value both give
        // -1.
        int tzidIndex = cursor.getColumnIndex(Cities.COLUMN_TZID);
        return new City(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                cursor.getString(cursor.getColumnIndex(Cities.COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndex(Cities.COLUMN_COUNTRY)),
                latLng[0], latLng[1],
                tzidIndex < 0 || cursor.isNull(tzidIndex) ? -1 : cursor.getLong(tzidIndex));
    }

    /**
     * @return the city nearest to the location, or null if there is none.
     */
    public static City findNearestCity(Context context, Location location) {
        // A null projection returns all columns; going through the resolver reaches query, which
        // seeds the tables first.
        Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class, Cities.class),
                null, null, null, null);
        if (cursor == null) return null;

        City nearest = null;
        // Starting at the maximum makes the first city nearest; the strict comparison keeps the
        // earlier row on ties.
        float nearestDistance = Float.MAX_VALUE;
        // Reused output array; distanceBetween writes the distance in metres into element 0.
        float[] distance = new float[1];
        try {
            while (cursor.moveToNext()) {
                City city = cursorToCity(cursor);
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        city.latitude, city.longitude, distance);
                if (distance[0] < nearestDistance) {
                    nearestDistance = distance[0];
                    nearest = city;
                }
            }
        } finally {
            cursor.close();
        }
        return nearest;
    }

    @Override
    protected String getDatabaseFileName() {
        return "weather-app-widget.open-weather-map-cities.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Seeding happens before delegating, so every query sees the filled tables.
        fill();
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Loads the shipped cities into empty tables.
     */
    private synchronized void fill() {
        if (mFilled) return;

        Context context = getContext();
        Uri citiesUri = SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class, Cities.class);
        Uri timeZonesUri = SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class, TimeZones.class);
        // super.query is used because this class's query calls fill again; the lock is reentrant
        // and mFilled is still false, so that would recurse without end.
        Cursor cursor = super.query(citiesUri, new String[]{BaseColumns._ID}, null, null, null);
        // A null cursor is treated as an empty table.
        boolean empty = cursor == null || cursor.getCount() == 0;
        if (cursor != null) cursor.close();

        if (empty) {
            // Maps each time zone string to its assigned row id; ids start at 1 in order of first
            // appearance. E.g. the first line's zone gets 1, a new zone later gets 2, and a
            // repeated zone reuses its id.
            Map<String, Long> timeZoneIds = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(ASSET_CITIES), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // A plain comma split, so each line needs at least six fields and no field may
                    // contain a comma.
                    String[] fields = line.split(",");
                    Long tzid = timeZoneIds.get(fields[5]);
                    if (tzid == null) {
                        // The id is taken from the size before the new entry is added, which keeps
                        // ids sequential from 1.
                        timeZoneIds.put(fields[5], tzid = (long) timeZoneIds.size() + 1);
                        ContentValues values = new ContentValues();
                        values.put(BaseColumns._ID, tzid);
                        values.put(TimeZones.COLUMN_ID, fields[5]);
                        insert(timeZonesUri, values);
                    }

                    ContentValues values = new ContentValues();
                    // The row id is the first field, the city's id from the asset.
                    values.put(BaseColumns._ID, Long.parseLong(fields[0]));
                    values.put(Cities.COLUMN_NAME, fields[1]);
                    values.put(Cities.COLUMN_COUNTRY, fields[2]);
                    values.put(Cities.COLUMN_INT_GEOHASH,
                            Geohash12.encodeInt(Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
                    values.put(Cities.COLUMN_TZID, tzid);
                    insert(citiesUri, values);
                }
            } catch (IOException e) {
                // A read failure becomes unchecked, with the asset path as the message.
                throw new IllegalStateException(ASSET_CITIES, e);
            }
        }
        // Set even when the table already had rows, so the check runs at most once per instance.
        mFilled = true;
    }

    @Table(Cities.TABLE_NAME)
    public interface Cities extends BaseTable {
        String TABLE_NAME = "cities";

        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";

        /** The country code. */
        @Column(type = Column.Type.TEXT)
        String COLUMN_COUNTRY = "country";

        /** The location, as a {@link Geohash12} integer. */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_INT_GEOHASH = "int_geohash";

        /** The {@link TimeZones} row. */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_TZID = "tzid";
    }

    @Table(TimeZones.TABLE_NAME)
    public interface TimeZones extends BaseTable {
        String TABLE_NAME = "timezones";

        /** A Java time zone id, such as "Europe/Paris". */
        @Column(type = Column.Type.TEXT)
        String COLUMN_ID = "id";
    }
}
