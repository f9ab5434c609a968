// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

import java.util.List;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * A REST call to the client's endpoint, and the type of its answer.
 */
public record RestRequest<T>(Class<T> type, TracingContext ctx, String path, List<Pair<String, String>> queryParams) {

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public static class Builder<T> {
        private final Class<T> type;
        private TracingContext ctx;
        private String path;
        private List<Pair<String, String>> queryParams = List.of();

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> ctx(TracingContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder<T> path(String path) {
            this.path = path;
            return this;
        }

        public Builder<T> queryParams(List<Pair<String, String>> queryParams) {
            this.queryParams = queryParams;
            return this;
        }

        public RestRequest<T> build() {
            return new RestRequest<>(type, ctx, path, queryParams);
        }
    }
}
