package bratania.android.simpleprovider;

/**
 * SimpleProvider library info.
 */
public final class Sp {
    /**
     * Holds constants only, so it is not instantiable.
     */
    private Sp() {
    }

    /**
     * Turns on debug logging.
     */
    public static final boolean DEBUG = false;
}
