// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.log;

import java.time.Duration;
import java.time.Instant;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Structured logger: each entry is an event name with key/value pairs, written through java.util.logging.
 */
public final class SimpleLogger {

    private final Logger logger;

    private SimpleLogger(Logger logger) {
        this.logger = logger;
    }

    public static SimpleLogger of(Class<?> type) {
        return new SimpleLogger(Logger.getLogger(type.getName()));
    }

    public Entry entry(String event) {
        return new Entry(event);
    }

    public final class Entry {
        private final String event;
        private final StringJoiner values = new StringJoiner(" ");
        private TracingContext context;
        private Supplier<?> body;
        private Instant startTime;
        private boolean veryQuiet;

        private Entry(String event) {
            this.event = event;
        }

        public Entry context(TracingContext context) {
            this.context = context;
            return this;
        }

        public Entry with(String key, Object value) {
            values.add(key + "=" + value);
            return this;
        }

        public Entry body(Object body) {
            return body(() -> body);
        }

        public Entry body(Supplier<?> body) {
            this.body = body;
            return this;
        }

        public Entry startTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Leaves the stack trace of the entry's throwable out.
         */
        public Entry veryQuiet() {
            this.veryQuiet = true;
            return this;
        }

        public void debug() {
            log(Level.FINE, null);
        }

        public void info() {
            log(Level.INFO, null);
        }

        public void warn() {
            log(Level.WARNING, null);
        }

        public void warn(Throwable throwable) {
            log(Level.WARNING, throwable);
        }

        public void error() {
            log(Level.SEVERE, null);
        }

        public void error(Throwable throwable) {
            log(Level.SEVERE, throwable);
        }

        /**
         * Logs the entry and returns the exception that the factory makes of its message, for the caller to throw.
         */
        public <X extends Throwable> X exception(Function<String, X> factory) {
            log(Level.WARNING, null);
            return factory.apply(message());
        }

        public <X extends Throwable> X exception(Throwable cause, BiFunction<String, Throwable, X> factory) {
            log(Level.WARNING, null);
            return factory.apply(message(), cause);
        }

        private void log(Level level, Throwable throwable) {
            if (!logger.isLoggable(level)) {
                return;
            }
            String message = message();
            if (throwable != null && veryQuiet) {
                logger.log(level, message + " (" + throwable + ")");
            } else {
                logger.log(level, message, throwable);
            }
        }

        private String message() {
            StringJoiner message = new StringJoiner(" ").add(event);
            if (context != null) {
                message.add("[" + context + "]");
            }
            if (startTime != null) {
                message.add("duration=" + Duration.between(startTime, Instant.now()));
            }
            if (values.length() > 0) {
                message.add(values.toString());
            }
            if (body != null) {
                message.add("-").add(String.valueOf(body.get()));
            }
            return message.toString();
        }
    }
}
