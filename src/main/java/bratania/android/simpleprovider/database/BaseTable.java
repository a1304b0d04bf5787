package bratania.android.simpleprovider.database;

import android.provider.BaseColumns;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Table with the {@code _id} INTEGER PRIMARY KEY column, which item URIs ({@code .../<table>/<id>}) select.
 */
public interface BaseTable extends BaseEmptyTable {
    /**
     * SimpleProvider item URIs select rows with "_id=?", so a table reached through item URIs
     * needs this column.
     */
    @Column(type = Column.Type.INTEGER, primaryKey = true)
    String _ID = BaseColumns._ID;
}
