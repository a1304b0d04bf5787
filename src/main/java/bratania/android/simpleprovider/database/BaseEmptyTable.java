package bratania.android.simpleprovider.database;

/**
 * Marker of table classes, which declare their columns with
 * {@link bratania.android.simpleprovider.annotation.Column}.
 */
public interface BaseEmptyTable {
}
