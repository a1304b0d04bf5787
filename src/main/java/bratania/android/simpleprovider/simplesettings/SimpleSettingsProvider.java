/*
 * Stores string values by key in one table, simple_settings, accessed only through a
 * ContentResolver and the provider URI from SimpleContract.getContentUri. Typed setters turn
 * numbers and booleans into text and call the string setValue. That setValue updates the key's
 * row, and inserts one only when no row changed. Typed getters read that text back with the
 * matching parse method and fall back to a default when the key has no row.
 */
package bratania.android.simpleprovider.simplesettings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;

/**
 * Key/value settings store. Subclasses name their database file and are declared as {@code <provider>}
 * in the manifest; values are read and written with the static methods of {@link SimpleSettings}.
 */
public abstract class SimpleSettingsProvider extends SimpleProvider {

    /**
     * Each concrete subclass must name its own database file instead of inheriting the class-name
     * default.
     */
    @Override
    protected abstract String getDatabaseFileName();

    /**
     * The settings table. Values are stored as strings, one row per key.
     */
    @Table(SimpleSettings.TABLE_NAME)
    public static final class SimpleSettings implements BaseEmptyTable {
        /**
         * Table name.
         */
        public static final String TABLE_NAME = "simple_settings";

        /**
         * As primary key, the key holds at most one row, so setValue can update before inserting.
         */
        @Column(type = Column.Type.TEXT, primaryKey = true)
        public static final String COLUMN_KEY = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        /**
         * Every query, update and delete binds the key as the only argument.
         */
        private static final String WHERE_KEY = COLUMN_KEY + "=?";

        /**
         * Holds only static members; never instantiated.
         */
        private SimpleSettings() {
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                    String value) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VALUE, value);
            Uri uri = SimpleContract.getContentUri(context, provider, SimpleSettings.class);
            ContentResolver cr = context.getContentResolver();
            // Updating first keeps an existing row; only when zero rows match, e.g. a new key, is
            // a row inserted with the key added.
            if (cr.update(uri, values, WHERE_KEY, new String[]{key}) <= 0) {
                values.put(COLUMN_KEY, key);
                cr.insert(uri, values);
            }
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                    int value) {
            // Stored as decimal text, e.g. 42 becomes "42".
            setValue(context, provider, key, Integer.toString(value));
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                    long value) {
            setValue(context, provider, key, Long.toString(value));
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                    float value) {
            // Float.toString, e.g. 1.5f becomes "1.5", which getFloat parses back.
            setValue(context, provider, key, Float.toString(value));
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                    boolean value) {
            // Stored as "true" or "false".
            setValue(context, provider, key, Boolean.toString(value));
        }

        /**
         * @return the value, or {@code null} if the key is not set.
         */
        public static String getValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key) {
            Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(context, provider, SimpleSettings.class),
                    new String[]{COLUMN_VALUE}, WHERE_KEY, new String[]{key}, null);
            // A null cursor reads as an unset key.
            if (cursor == null)
                return null;
            try {
                // A row whose value is SQL NULL also returns null, so setValue with null reads
                // back like an unset key.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        public static int getInt(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                 int defaultValue) {
            String value = getValue(context, provider, key);
            // Integer.parseInt throws NumberFormatException for text of another type, e.g. "true",
            // or a long such as "5000000000".
            return value == null ? defaultValue : Integer.parseInt(value);
        }

        public static long getLong(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                   long defaultValue) {
            String value = getValue(context, provider, key);
            return value == null ? defaultValue : Long.parseLong(value);
        }

        public static float getFloat(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                     float defaultValue) {
            String value = getValue(context, provider, key);
            return value == null ? defaultValue : Float.parseFloat(value);
        }

        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> provider,
                                         String key, boolean defaultValue) {
            String value = getValue(context, provider, key);
            // Any text other than "true", ignoring case, reads as false.
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }

        public static void deleteKey(Context context, Class<? extends SimpleSettingsProvider> provider, String key) {
            // Deleting a key that has no row changes nothing.
            context.getContentResolver().delete(SimpleContract.getContentUri(context, provider, SimpleSettings.class),
                    WHERE_KEY, new String[]{key});
        }
    }
}
