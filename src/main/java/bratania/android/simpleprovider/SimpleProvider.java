/*
 * Maps content URIs onto SQLite tables found by reflection and turns each ContentProvider call
 * into one SQLiteDatabase call. onCreate registers every public nested class, inherited ones
 * included, that implements BaseEmptyTable and carries @Table, then builds an SQLiteOpenHelper
 * that creates those tables. getTable turns the first path segment into a table name; a second
 * segment becomes an _id condition placed ahead of the caller's selection and arguments.
 * Subclasses change the file name, version and upgrade step through the three protected hooks.
 */
package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code ContentProvider} over an SQLite database. Its tables are the public nested {@link Table} classes of
 * the subclass (inherited ones included), each served at {@code content://<authority>/<table path>[/<id>]},
 * where {@code <id>} selects the {@code _id} column.
 */
public class SimpleProvider extends ContentProvider {
    /**
     * Query parameter whose value becomes the GROUP BY clause of a query: {@value}.
     */
    private static final String PARAM_GROUP_BY = "8f0c7dd3-8671-464d-982e-fa8d93658938.group_by";

    // ================================================================================
    // FIELDS
    // ================================================================================

    /**
     * Table names by URI path part.
     */
    private final Map<String, String> tables = new HashMap<>();

    /**
     * The table classes in registration order, read by createTables to build each CREATE
     * statement.
     */
    private final List<Class<?>> tableClasses = new ArrayList<>();

    /**
     * Set once in onCreate; the database itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    // ================================================================================
    // METHODS
    // ================================================================================

    /**
     * Gets the authority that the manifest declares for a provider class.
     *
     * @param context       the context.
     * @param providerClass the provider class.
     * @return the authority.
     */
    public static String getAuthorities(Context context, Class<? extends ContentProvider> providerClass) {
        try {
            // A missing manifest entry surfaces as IllegalArgumentException naming the class.
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("No <provider> in the manifest: " + providerClass.getName(), e);
        }
    }

    /**
     * @return the database file name.
     */
    protected String getDatabaseFileName() {
        // Each provider class gets its own file, e.g. p.NotesProvider uses p.NotesProvider.sqlite.
        return getClass().getName() + ".sqlite";
    }

    /**
     * @return the database version; raising it runs {@link #onDatabaseUpgrade(SQLiteDatabase, int, int)}.
     */
    protected int getDatabaseVersion() {
        // The helper compares this to the stored version; going from 1 to 2 calls
        // onDatabaseUpgrade(db, 1, 2).
        return 1;
    }

    /**
     * Upgrades the database. This implementation creates the tables that do not exist yet.
     */
    protected void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (Class<?> tableClass : tableClasses)
            db.execSQL(SimpleContract.buildSqlCreator(tableClass, null));
    }

    private String getTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // One segment is a table URI, two an item URI; zero or three segments, or an unregistered
        // first segment, end in IllegalArgumentException.
        String table = segments.isEmpty() || segments.size() > 2 ? null : tables.get(segments.get(0));
        if (table == null)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return table;
    }

    private static boolean isItemUri(Uri uri) {
        return uri.getPathSegments().size() == 2;
    }

    /**
     * Adds the item URI's {@code _id} to a selection.
     */
    private static String getSelection(Uri uri, String selection) {
        // Uses DatabaseUtils.concatenateWhere, so .../notes/5 with selection "title=?" becomes
        // "(_id=?) AND (title=?)", or just "_id=?" when selection is empty.
        return isItemUri(uri) ? DatabaseUtils.concatenateWhere(BaseColumns._ID + "=?", selection) : selection;
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItemUri(uri))
            return selectionArgs;
        List<String> args = new ArrayList<>();
        // The id goes first to match the _id placeholder that getSelection puts first, giving
        // ["5", "x"] for the example above.
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    // ================================================================================
    // OVERRIDDEN METHODS
    // ================================================================================

    @Override
    public boolean onCreate() {
        // getClasses lists public member classes only, so a non-public table class is never
        // registered.
        for (Class<?> nested : getClass().getClasses()) {
            if (BaseEmptyTable.class.isAssignableFrom(nested) && nested.isAnnotationPresent(Table.class)) {
                Table tab = nested.getAnnotation(Table.class);
                // Two tables with the same path part keep only the later one here, while both stay
                // in tableClasses.
                tables.put(SimpleContract.getAuthorityPathPart(tab), tab.value());
                tableClasses.add(nested);
            }
        }

        // Built after the loop because its create and upgrade steps read tableClasses.
        helper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onDatabaseUpgrade(db, oldVersion, newVersion);
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String table = getTable(uri);
        // An item URI gets the item MIME type, any other valid URI the directory type.
        return isItemUri(uri) ? SimpleContract.getContentItemType(table) : SimpleContract.getContentType(table);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // GROUP BY comes from the PARAM_GROUP_BY query parameter, or none when absent; HAVING is
        // always null.
        return helper.getReadableDatabase().query(getTable(uri), projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), uri.getQueryParameter(PARAM_GROUP_BY), null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(getTable(uri), null, values);
        // On success the new row id is appended, so .../notes with id 7 returns .../notes/7.
        return id == SimpleContract.INVALID_ID ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; with an item URI at most the row with that _id.
        return helper.getWritableDatabase().update(getTable(uri), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted; a null selection on a table URI deletes every row.
        return helper.getWritableDatabase().delete(getTable(uri), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
    }
}
