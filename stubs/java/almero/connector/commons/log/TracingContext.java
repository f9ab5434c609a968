// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.log;

import java.util.function.Supplier;

import almero.connector.source.ZeePath;

/**
 * What the connector is doing, named in its log entries; the thread's current context while {@link #with} runs.
 */
public final class TracingContext {

    private static final ThreadLocal<TracingContext> CURRENT = new ThreadLocal<>();

    private final String operation;
    private final String connection;
    private final Object item;

    private TracingContext(String operation, String connection, Object item) {
        this.operation = operation;
        this.connection = connection;
        this.item = item;
    }

    public static TracingContext newConnector(String connection) {
        return new TracingContext("new_connector", connection, null);
    }

    public static TracingContext inventory(String connection) {
        return new TracingContext("inventory", connection, null);
    }

    public static TracingContext extractItem(String connection, ZeePath path) {
        return new TracingContext("extract_item", connection, path);
    }

    /**
     * @return the context of the thread's running {@link #with}, or an empty one
     */
    public static TracingContext get() {
        TracingContext current = CURRENT.get();
        return current != null ? current : new TracingContext("none", null, null);
    }

    /**
     * Runs the supplier with this context as the thread's current one.
     */
    public <T> T with(Supplier<T> supplier) {
        TracingContext previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return supplier.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    @Override
    public String toString() {
        return operation + (connection != null ? " " + connection : "") + (item != null ? " " + item : "");
    }
}
