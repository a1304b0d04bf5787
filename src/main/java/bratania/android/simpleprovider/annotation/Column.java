package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code public static final String} field of a table class as a column; the field's value is the
 * column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * SQLite column types; {@link #toString()} is the SQL type name.
     */
    enum Type {
        /**
         * toString gives these names as the SQL type, so renaming a constant changes the type that
         * is written.
         */
        INTEGER, TEXT, REAL
    }

    /**
     * Required, since it has no default.
     */
    Type type();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean foreignKey() default false;

    /**
     * Table class (with {@link Table}) that a foreign key refers to.
     */
    Class<?> foreignKeyReferenceTable() default Object.class;

    String foreignKeyReferenceColumn() default "";

    boolean notNull() default false;

    boolean unique() default false;

    boolean hasDefaultValue() default false;

    String defaultValueAsString() default "";

    long defaultValueAsLong() default 0;

    double defaultValueAsDouble() default 0;

    String extraStatements() default "";
}
