// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.zeepath;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.source.ZeePath;

/**
 * Reads a path into a reference and processes it; gives the default result when the path does not parse or its
 * reference is filtered out.
 *
 * @param <T> the reference read from the path
 * @param <R> the result
 */
public final class ZeePathProcessor<T, R> {

    private static final SimpleLogger log = SimpleLogger.of(ZeePathProcessor.class);

    private final String event;
    private final BiFunction<TracingContext, ZeePath, T> parser;
    private final Predicate<T> filter;
    private final BiFunction<TracingContext, T, R> processor;
    private final Supplier<R> defaultResult;

    private ZeePathProcessor(Builder<T, R> builder) {
        this.event = builder.event;
        this.parser = builder.parser;
        this.filter = builder.filter;
        this.processor = builder.processor;
        this.defaultResult = builder.defaultResult;
    }

    public static <T, R> Builder<T, R> builder(String event) {
        return new Builder<>(event);
    }

    public R process(TracingContext ctx, ZeePath path) {
        T reference;
        try {
            reference = parser.apply(ctx, path);
        } catch (InvalidZeePathException e) {
            log.entry(event + "_invalid_path").context(ctx).with("path", path).with("cause", e.getMessage()).warn();
            return defaultResult.get();
        }
        if (!filter.test(reference)) {
            log.entry(event + "_filtered_out").context(ctx).with("reference", reference).debug();
            return defaultResult.get();
        }
        return processor.apply(ctx, reference);
    }

    public static class Builder<T, R> {
        private final String event;
        private BiFunction<TracingContext, ZeePath, T> parser;
        private Predicate<T> filter = reference -> true;
        private BiFunction<TracingContext, T, R> processor;
        private Supplier<R> defaultResult = () -> null;

        private Builder(String event) {
            this.event = event;
        }

        public Builder<T, R> parser(BiFunction<TracingContext, ZeePath, T> parser) {
            this.parser = parser;
            return this;
        }

        public Builder<T, R> filter(Predicate<T> filter) {
            this.filter = filter;
            return this;
        }

        public Builder<T, R> processor(BiFunction<TracingContext, T, R> processor) {
            this.processor = processor;
            return this;
        }

        public Builder<T, R> defaultResult(Supplier<R> defaultResult) {
            this.defaultResult = defaultResult;
            return this;
        }

        public ZeePathProcessor<T, R> build() {
            return new ZeePathProcessor<>(this);
        }
    }
}
