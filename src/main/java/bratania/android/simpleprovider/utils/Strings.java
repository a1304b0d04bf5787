package bratania.android.simpleprovider.utils;

/**
 * String helpers.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * Joins the string values of the parts with single spaces.
     */
    public static String join(Object... parts) {
        return joinWith(' ', parts);
    }

    /**
     * Joins the string values of the parts with the separator.
     */
    public static String joinWith(char separator, Object[] parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                builder.append(separator);
            // A null part appends "null". No parts give an empty string.
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
