// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.util;

import java.util.function.Supplier;

/**
 * A value computed on its first use; computed again on a later use when the computation failed.
 */
public final class Lazy<T> {

    private final Supplier<T> supplier;
    private boolean initialized;
    private T value;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    public synchronized T get() {
        if (value == null) {
            initialized = true;
            value = supplier.get();
        }
        return value;
    }

    /**
     * @return true once the value was asked for, even when its computation failed
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * @return true when the value is computed
     */
    public synchronized boolean isValid() {
        return value != null;
    }
}
