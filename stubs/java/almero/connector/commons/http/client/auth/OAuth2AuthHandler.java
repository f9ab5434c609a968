// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client.auth;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestClientException;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.util.StringUtil;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.libs.time.TimeKeeper;

/**
 * OAuth2 client credentials: asks the token endpoint for an access token, kept until shortly before it expires,
 * and gives the bearer header that carries it.
 */
public final class OAuth2AuthHandler {

    private static final SimpleLogger log = SimpleLogger.of(OAuth2AuthHandler.class);

    private final URI endpoint;
    private final String form;
    private String token;
    private Instant expiresAt = Instant.MIN;

    private OAuth2AuthHandler(URI endpoint, String form) {
        this.endpoint = endpoint;
        this.form = form;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the Authorization header's value
     * @throws RestClientException when no token can be had
     */
    public synchronized String authorization(HttpClient http) {
        if (token == null || TimeKeeper.now().isAfter(expiresAt)) {
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            HttpResponse<String> response;
            try {
                response = http.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                throw log.entry("oauth2_token_call_failure").with("endpoint", endpoint).exception(e, RestClientException::new);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw log.entry("oauth2_token_call_interrupted").with("endpoint", endpoint).exception(e, RestClientException::new);
            }
            if (response.statusCode() != 200) {
                throw log.entry("oauth2_token_refused").with("endpoint", endpoint).with("status", response.statusCode())
                        .body(response.body()).exception(RestClientException::new);
            }
            Map<String, Object> answer = JsonMapper.of().readValue(response.body(), new TypeReference<Map<String, Object>>() {});
            token = (String) answer.get("access_token");
            long expiresIn = ((Number) answer.getOrDefault("expires_in", 3600)).longValue();
            expiresAt = TimeKeeper.now().plusSeconds(expiresIn - 60);
            log.entry("oauth2_token_obtained").with("endpoint", endpoint).with("expires_at", expiresAt).debug();
        }
        return "Bearer " + token;
    }

    public static class Builder {
        private String[] scope = new String[0];
        private URI endpoint;
        private PropertyValueMap configuration = PropertyValueMap.create();

        /**
         * The scopes asked for when the configuration names none.
         */
        public Builder scope(String... scope) {
            this.scope = scope;
            return this;
        }

        /**
         * The token endpoint used when the configuration names none.
         */
        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder configuration(PropertyValueMap configuration) {
            this.configuration = configuration;
            return this;
        }

        /**
         * @throws RestClientConfigException when the token endpoint, the client id or the secret is missing or invalid
         */
        public OAuth2AuthHandler build() {
            try {
                URI uri = configuration.get(OAuth2Configuration.OAUTH_ENDPOINT).filter(StringUtil::nonEmpty).map(URI::create).orElse(endpoint);
                String clientId = configuration.get(OAuth2Configuration.CLIENT_ID).orElse("");
                String clientSecret = configuration.get(OAuth2Configuration.CLIENT_SECRET).orElse("");
                if (uri == null || !StringUtil.noneEmpty(clientId, clientSecret)) {
                    throw new IllegalArgumentException("the token endpoint (or tenant), the client id and the client secret are needed");
                }
                String scopes = configuration.get(OAuth2Configuration.SCOPE).filter(StringUtil::nonEmpty).orElse(String.join(" ", scope));
                return new OAuth2AuthHandler(uri, "grant_type=client_credentials"
                        + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                        + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                        + "&scope=" + URLEncoder.encode(scopes, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw log.entry("oauth2_invalid_configuration").with("cause", e.getMessage()).exception(e, RestClientConfigException::new);
            }
        }
    }
}
