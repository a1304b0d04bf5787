package bratania.android.fad7;

import android.os.Messenger;

/**
 * Gives the Messenger to which a {@link Fad7} sends its results.
 */
public interface MessengerProvider<T> {
    /**
     * Called once per message, with the sending Fad7.
     */
    Messenger getMessenger(T fad7);
}
