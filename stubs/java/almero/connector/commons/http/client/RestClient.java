// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.util.Pair;
import almero.connector.commons.util.StringUtil;
import almero.connector.jdk.PropertyValueMap;

/**
 * JSON REST client of one endpoint, over java.net.http, authorized by its auth handler, through its proxy.
 */
public final class RestClient implements Closeable {

    private static final SimpleLogger log = SimpleLogger.of(RestClient.class);

    private final String name;
    private final String endpoint;
    private final OAuth2AuthHandler authHandler;
    private final HttpClient http;

    private RestClient(Builder builder, String endpoint) {
        this.name = builder.name;
        this.endpoint = endpoint;
        this.authHandler = builder.authHandler;
        HttpClient.Builder http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
        builder.proxy.selector().ifPresent(http::proxy);
        this.http = http.build();
    }

    public static Builder builder(TracingContext ctx, String name) {
        return new Builder(ctx, name);
    }

    public <T> T get(TracingContext ctx, String path, List<Pair<String, String>> queryParams, TypeReference<T> type, RestOptions... options) {
        byte[] body = call(ctx, path, queryParams, null);
        return body.length == 0 ? null : JsonMapper.of().readValue(new String(body, StandardCharsets.UTF_8), type);
    }

    public <T> T get(TracingContext ctx, String path, TypeReference<T> type, RestOptions... options) {
        return get(ctx, path, List.of(), type, options);
    }

    public <T> T get(TracingContext ctx, String path, Class<T> type, RestOptions... options) {
        byte[] body = call(ctx, path, List.of(), null);
        return body.length == 0 ? null : JsonMapper.of().readFromBytes(body, type);
    }

    public <T> T post(RestRequest<T> request, Object body) {
        byte[] answer = call(request.ctx(), request.path(), request.queryParams(), JsonMapper.of().writeAsBytes(body));
        return answer.length == 0 ? null : JsonMapper.of().readFromBytes(answer, request.type());
    }

    /**
     * Calls the endpoint: a GET, or a POST of the body when there is one.
     *
     * @throws HttpNotFoundException on a 404
     * @throws RestClientException when the call fails otherwise
     */
    private byte[] call(TracingContext ctx, String path, List<Pair<String, String>> queryParams, byte[] body) {
        String query = queryParams.stream()
                .map(param -> encode(param.first()) + "=" + encode(param.second()))
                .collect(Collectors.joining("&"));
        URI uri = URI.create(endpoint + path + (query.isEmpty() ? "" : "?" + query));
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Accept", "application/json");
        if (authHandler != null) {
            request.header("Authorization", authHandler.authorization(http));
        }
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofByteArray(body));
        }
        HttpResponse<byte[]> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw log.entry("rest_client_call_failure").context(ctx).with("client", name).with("uri", uri)
                    .exception(e, RestClientException::new);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw log.entry("rest_client_call_interrupted").context(ctx).with("client", name).with("uri", uri)
                    .exception(e, RestClientException::new);
        }
        int status = response.statusCode();
        log.entry("rest_client_call").context(ctx).with("client", name).with("uri", uri).with("status", status).debug();
        if (status == 404) {
            throw log.entry("rest_client_not_found").context(ctx).with("uri", uri).exception(HttpNotFoundException::new);
        }
        if (status / 100 != 2) {
            throw log.entry("rest_client_call_error").context(ctx).with("uri", uri).with("status", status)
                    .body(new String(response.body(), StandardCharsets.UTF_8))
                    .exception(RestClientException::new);
        }
        return response.body();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public void close() {
        log.entry("rest_client_close").with("client", name).debug();
    }

    public static class Builder {
        private final TracingContext ctx;
        private final String name;
        private String endpoint;
        private PropertyValueMap configuration = PropertyValueMap.create();
        private OAuth2AuthHandler authHandler;
        private Proxy proxy = Proxy.builder().build();

        private Builder(TracingContext ctx, String name) {
            this.ctx = ctx;
            this.name = name;
        }

        /**
         * The endpoint used when the configuration names none.
         */
        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder configuration(PropertyValueMap configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder authHandler(OAuth2AuthHandler authHandler) {
            this.authHandler = authHandler;
            return this;
        }

        public Builder proxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * @throws RestClientConfigException when the endpoint is not an HTTP URL
         */
        public RestClient build() {
            String value = configuration.get(RestClientConfiguration.API_ENDPOINT).filter(StringUtil::nonEmpty).orElse(endpoint);
            try {
                URI uri = new URI(value);
                if (!List.of("http", "https").contains(uri.getScheme()) || uri.getHost() == null) {
                    throw new IllegalArgumentException("not an HTTP URL");
                }
            } catch (Exception e) {
                throw log.entry("rest_client_invalid_endpoint").context(ctx).with("client", name).with("endpoint", value)
                        .exception(e, RestClientConfigException::new);
            }
            return new RestClient(this, value.replaceAll("/+$", ""));
        }
    }
}
