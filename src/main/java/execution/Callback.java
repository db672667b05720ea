package execution;

import androidx.annotation.n1_2;

/**
 * Runs a supplier and hands back its result.
 */
@n1_2
public interface Callback {
    <T> T resolve(Supplier<T> supplier);
    /**
     * Supplies the value that resolve hands back; T is chosen per call.
     */
    interface Supplier<T> {
        T get();
    }
}
