// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public final class RestClientConfiguration {

    public static final StringSourceConnectionConfigurationProperty API_ENDPOINT =
        ConnectorBuilders.stringConfig(UUID.fromString("f55d3145-8ece-428f-954b-a6f1c6915b72"), ConfigPropertyKey.of("api.endpoint"), "API Endpoint");

    private RestClientConfiguration() {
    }
}
