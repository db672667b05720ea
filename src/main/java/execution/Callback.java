package execution;

import androidx.annotation.Keep;

/**
 * Runs a supplier and hands back its result.
 */
@Keep
public interface Callback {
    <T> T resolve(Supplier<T> supplier);
    /**
     * Supplies the value that resolve hands back; T is chosen per call.
     */
    interface Supplier<T> {
        T get();
    }
}
