package provider;

/**
 * Hands out a value on demand.
 */
public interface Provider<T> {
    T get();
}
