package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table class. {@link bratania.android.simpleprovider.SimpleContract#buildSqlCreator} builds its
 * CREATE statement.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * Table name.
     */
    String value();

    /**
     * Path part of the content URI; empty means the table name in lower case.
     */
    String auth() default "";

    /**
     * Module of a virtual table (e.g. {@code fts4}); empty means a normal table.
     */
    String virtualTable() default "";

    String virtualTableTokenizer() default "";

    String virtualTableTokenizerArgs() default "";

    /**
     * Written after the columns, inside the parentheses.
     */
    String columnsExtraStatements() default "";

    boolean withoutRowId() default false;

    /**
     * Written after the closing parenthesis.
     */
    String extraStatements() default "";
}
