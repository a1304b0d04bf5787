package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for all things relating with SimpleProvider Framework.
 */
public final class SimpleContract {
    private SimpleContract() {
    }

    /**
     * {@code long} value: {@value}.
     */
    public static final long INVALID_ID = -1;

    /**
     * Zero as integer (false) {@code int} value: {@value}. Useful when using with SQLite database.
     */
    public static final int FALSE_AS_INT = 0;

    /**
     * One as integer (true) {@code int} value: {@value}. Useful when using with SQLite database.
     */
    public static final int TRUE_AS_INT = 1;

    /**
     * String value of {@code Boolean.TRUE} ({@code "true"}). Useful when using with SQLite database.
     */
    public static final String TRUE_AS_STRING = Boolean.TRUE.toString();

    /**
     * String value of {@code Boolean.FALSE} ({@code "false"}). Useful when using with SQLite database.
     */
    public static final String FALSE_AS_STRING = Boolean.FALSE.toString();

    /**
     * Returns content type of a table. Typically this is used for {@code ContentProvider#getType(Uri)} method.
     *
     * @param tableName table name.
     * @return content type of the table.
     */
    public static String getContentType(String tableName) {
        return "vnd.android.cursor.dir/vnd." + tableName;
    }

    /**
     * Returns content item type of a table. Typically this is used for {@code ContentProvider#getType(Uri)}
     * method.
     *
     * @param tableName table name.
     * @return content item type of the table.
     */
    public static String getContentItemType(String tableName) {
        return "vnd.android.cursor.item/vnd." + tableName;
    }

    public static Uri getContentUri(Context context,
                                    Class<? extends SimpleProvider> simpleProviderClass,
                                    Class<? extends BaseEmptyTable> tableClass) {
        return getContentUri(SimpleProvider.getAuthorities(context, simpleProviderClass), tableClass);
    }

    public static Uri getContentUri(String authority,
                                    Class<? extends BaseEmptyTable> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(getAuthorityPathPart(tableClass))
                .build();
    }

    public static Uri getContentItemBaseUri(Context context,
                                            Class<? extends SimpleProvider> simpleProviderClass,
                                            Class<? extends BaseEmptyTable> tableClass) {
        return getContentItemBaseUri(SimpleProvider.getAuthorities(context, simpleProviderClass), tableClass);
    }

    public static Uri getContentItemBaseUri(String authority,
                                            Class<? extends BaseEmptyTable> tableClass) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(getAuthorityPathPart(tableClass))
                .build();
    }

    public static Uri getContentItemUri(Context context,
                                        Class<? extends SimpleProvider> simpleProviderClass,
                                        Class<? extends BaseEmptyTable> tableClass,
                                        long id) {
        return getContentItemUri(SimpleProvider.getAuthorities(context, simpleProviderClass), tableClass, id);
    }

    public static Uri getContentItemUri(String authority,
                                        Class<? extends BaseEmptyTable> tableClass,
                                        long id) {
        return ContentUris.withAppendedId(getContentItemBaseUri(authority, tableClass), id);
    }

    /**
     * Gets table name of a table class.
     *
     * @param tableClass table class.
     * @return table name.
     */
    public static String getTableName(Class<? extends BaseEmptyTable> tableClass) {
        return tableClass.getAnnotation(Table.class).value();
    }

    /**
     * Gets authority path part of a table class. If 'auth' attribute of {@link Table}
     * annotation is empty, then authority path part is the table's name in lower case.
     *
     * @param tableClass table class.
     * @return path part of authority.
     */
    public static String getAuthorityPathPart(Class<? extends BaseEmptyTable> tableClass) {
        return getAuthorityPathPart(tableClass.getAnnotation(Table.class));
    }

    /**
     * Gets authority path part of a {@link Table} annotation.
     *
     * @param tab the annotation.
     * @return authority path part.
     */
    public static String getAuthorityPathPart(Table tab) {
        // An empty auth falls back to the table name lower-cased with the default locale. A table
        // named Notes therefore maps to the path segment notes.
        return TextUtils.isEmpty(tab.auth()) ? tab.value().toLowerCase() : tab.auth();
    }

    /**
     * Builds a CREATE TABLE statement from a table class, based on {@link Table} and {@link Column} annotations.
     * <p><b>Note:</b> In order to proper builds the statement, table classes should not have
     * any non-static or non-constant fields annotated with {@link Column} except the
     * ones extends from other table classes.</p>
     *
     * @param tableClass    table class.
     * @param hasForeignKey if caller passes an array of at least one item, the first item
     *                      of this array will be set to {@code true} if the output SQL statement has
     *                      any foreign keys, or {@code false} if not.
     * @return the statement as string, or {@code null} if {@code tableClass} does not implement
     * {@link BaseEmptyTable} or has no {@link Table} annotation.
     * @throws RuntimeException if {@code tableClass} does not have any {@link Column}
     *                          annotation declarations, or if any annotation declaration is invalid.
     */
    public static String buildSqlCreator(Class<?> tableClass, boolean[] hasForeignKey) {
        if (!BaseEmptyTable.class.isAssignableFrom(tableClass)
                || !tableClass.isAnnotationPresent(Table.class))
            return null;
        // The out flag is cleared first, so a caller that reuses the array never sees a stale
        // true.
        if (hasForeignKey != null && hasForeignKey.length > 0)
            hasForeignKey[0] = false;

        final Table tab = tableClass.getAnnotation(Table.class);
        final List<String> columnsFromBaseTable = new ArrayList<>();

        for (Field field : tableClass.getDeclaredFields()) {
            /*
             * Fill in `columnsFromBaseTable`
             */
            if (field.isAnnotationPresent(Column.class)) {
                int mod = field.getModifiers();
                if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod)
                        && field.getType() == String.class) {
                    try {
                        field.setAccessible(true);
                        // Only public static final String columns declared directly on this class
                        // are collected, lower-cased with the default locale, so that inherited
                        // columns redeclared here can be recognised and skipped below.
                        columnsFromBaseTable.add(field.get(null).toString().toLowerCase(Locale.getDefault()));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        StringBuilder builder = null;
        StringBuilder primaryKeyBuilder = null;
        StringBuilder foreignKeyBuilder = null;

        // getFields() returns only public fields, inherited ones included, so a non-public @Column
        // field is ignored here and never reaches the static final checks.
        for (Field field : tableClass.getFields()) {
            if (!field.isAnnotationPresent(Column.class))
                continue;

            /*
             * Check if the `field` is really a column name
             */
            int mod = field.getModifiers();
            // Column names are read with field.get(null), which only works for static fields; any
            // @Column field that is not static final, or not a String, fails the whole build.
            if (!Modifier.isStatic(mod) || !Modifier.isFinal(mod))
                throw new RuntimeException("Not using `static final`: " + field.getName());
            if (field.getType() != String.class)
                throw new RuntimeException("Not string: " + field.getName());

            String column = null;
            try {
                field.setAccessible(true);
                column = field.get(null).toString();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            /*
             * Skip the column if:
             *   - not declared in current class and
             *   - declared in base class
             */
            if (field.getDeclaringClass() != tableClass && columnsFromBaseTable.contains(column.toLowerCase(Locale.getDefault())))
                continue;

            /*
             * Initiate builder
             */
            if (builder == null) {
                // The first column opens the statement; each later column is preceded by ", ". For
                // a virtual table the tokenizer option is written as the first entry inside the
                // parentheses, followed by a comma, before the first column.
                final String vTableModule = tab.virtualTable();
                if (TextUtils.isEmpty(vTableModule))
                    builder = new StringBuilder(Strings.join("CREATE",
                            "TABLE",
                            "IF",
                            "NOT",
                            "EXISTS",
                            tab.value(),
                            '('));
                else
                    builder = new StringBuilder(Strings.join("CREATE",
                            "VIRTUAL",
                            "TABLE",
                            "IF",
                            "NOT",
                            "EXISTS",
                            tab.value(),
                            "USING",
                            vTableModule,
                            '(',
                            "tokenize=" + tab.virtualTableTokenizer() + " " + tab.virtualTableTokenizerArgs() + ","));
            } else
                builder.append(", ");

            Column col = field.getAnnotation(Column.class);
            builder.append(column + " " + col.type());

            // An autoincrement column gets an inline PRIMARY KEY AUTOINCREMENT only when it is
            // also marked primary key. It is never added to the table-level PRIMARY KEY or FOREIGN
            // KEY clauses, and its foreignKey flag is not read.
            if (col.autoIncrement()) {
                if (col.primaryKey()) {

                    builder.append(" PRIMARY KEY");
                    builder.append(" AUTOINCREMENT");
                }
            } else {
                /*
                 * PRIMARY KEY columns
                 */
                if (col.primaryKey()) {
                    // Non-autoincrement primary key columns are gathered into a single table-level
                    // clause, so several columns form one composite key, for example PRIMARY
                    // KEY(a, b).
                    if (primaryKeyBuilder == null)
                        primaryKeyBuilder =
                                new StringBuilder(Strings.join("PRIMARY", "KEY", '('));
                    else
                        primaryKeyBuilder.append(", ");
                    primaryKeyBuilder.append(column);
                }

                // FOREIGN KEY(trackartist) REFERENCES artist(artistid)
                if (col.foreignKey()) {
                    if (hasForeignKey != null && hasForeignKey.length > 0)
                        hasForeignKey[0] = true;
                    // The referenced table name comes from the @Table annotation of
                    // foreignKeyReferenceTable. Each foreign key becomes its own FOREIGN KEY(col)
                    // REFERENCES table(refcol) entry, separated by ", ".
                    final String refTable = col.foreignKeyReferenceTable()
                            .getAnnotation(Table.class)
                            .value();
                    if (foreignKeyBuilder == null)
                        foreignKeyBuilder = new StringBuilder();
                    else
                        foreignKeyBuilder.append(", ");
                    foreignKeyBuilder.append(Strings.join("FOREIGN", "KEY", '('));
                    foreignKeyBuilder.append(column);
                    foreignKeyBuilder.append(") ");
                    foreignKeyBuilder.append("REFERENCES ");
                    foreignKeyBuilder.append(refTable);
                    foreignKeyBuilder.append('(');
                    foreignKeyBuilder.append(col.foreignKeyReferenceColumn());
                    foreignKeyBuilder.append(')');
                }
            }

            /*
             * NOT NULL
             */
            if (col.notNull())
                builder.append(" NOT NULL");

            /*
             * UNIQUE
             */
            if (col.unique())
                builder.append(" UNIQUE");

            /*
             * DEFAULT
             */
            if (col.hasDefaultValue()) {
                // The default value is written without quoting or escaping. Types other than TEXT,
                // INTEGER and REAL get no DEFAULT clause even when hasDefaultValue is set.
                switch (col.type()) {
                    case TEXT:
                        builder.append(" DEFAULT " + col.defaultValueAsString());
                        break;
                    case INTEGER:
                        builder.append(" DEFAULT " + col.defaultValueAsLong());
                        break;
                    case REAL:
                        builder.append(" DEFAULT " + col.defaultValueAsDouble());
                        break;
                }
            }

            /*
             * Extra for column.
             */
            if (!TextUtils.isEmpty(col.extraStatements()))
                builder.append(" " + col.extraStatements());
        }

        // Table-level constraints must follow every column definition, in this order: primary key,
        // foreign keys, extra column statements. After that the closing parenthesis is written,
        // then WITHOUT ROWID, then extra table statements, then the terminating semicolon.
        if (builder != null) {
            /*
             * PRIMARY KEY
             */
            if (primaryKeyBuilder != null) {
                primaryKeyBuilder.append(')');
                builder.append(", ");
                builder.append(primaryKeyBuilder);
            }

            /*
             * FOREIGN KEY
             */
            if (foreignKeyBuilder != null) {
                builder.append(", ");
                builder.append(foreignKeyBuilder);
            }

            /*
             * Extra for table.
             */
            if (!TextUtils.isEmpty(tab.columnsExtraStatements())) {
                builder.append(", ");
                builder.append(tab.columnsExtraStatements());
            }

            builder.append(')');

            /*
             * WITHOUT ROWID
             */
            if (tab.withoutRowId()) {
                builder.append(" ");
                builder.append(Strings.join("WITHOUT", "ROWID"));
            }

            /*
             * Table's extra statements
             */
            if (!TextUtils.isEmpty(tab.extraStatements())) {
                builder.append(" ");
                builder.append(tab.extraStatements());
            }

            builder.append(';');
        }

        // When no column passes the checks, builder is still null at this point.
        return builder.toString();
    }

    /**
     * <p>Returns <b>{@code true}</b> if value of the specified query parameter is "true" or "1". Returns
     * <b>{@code false}</b> otherwise. Returns {@code defaultValue} if the {@code key} does not
     * exist.</p>
     *
     * @param uri          the URI to get.
     * @param key          parameter's key.
     * @param defaultValue used when {@code key} does not exist in {@code uri}.
     * @return value of boolean of parameter indicated by {@code key}.
     */
    public static boolean getBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
        String value = uri.getQueryParameter(key);
        if (value == null)
            return defaultValue;
        // Only the exact strings "true" and "1" count as true, so "TRUE", "yes" and "0" all give
        // false. A key that is present with an empty value also gives false; only a missing key
        // returns defaultValue.
        return TRUE_AS_STRING.equals(value) || Integer.toString(TRUE_AS_INT).equals(value);
    }

    /**
     * <p>Returns <b>{@code true}</b> if value of the specified query parameter is "true" or "1". Returns
     * <b>{@code false}</b> otherwise.</p>
     *
     * @param uri the URI to get.
     * @param key parameter's key.
     * @return value of boolean of parameter indicated by {@code key}.
     */
    public static boolean getBooleanQueryParameter(Uri uri, String key) {
        return getBooleanQueryParameter(uri, key, false);
    }
}
