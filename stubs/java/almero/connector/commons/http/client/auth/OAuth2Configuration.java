// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client.auth;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public final class OAuth2Configuration {

    public static final StringSourceConnectionConfigurationProperty CLIENT_ID =
        ConnectorBuilders.stringConfig(UUID.fromString("108a47f0-4d99-41b3-8509-3e718a8e3352"), ConfigPropertyKey.of("oauth.client_id"), "Client ID");
    public static final StringSourceConnectionConfigurationProperty CLIENT_SECRET =
        ConnectorBuilders.stringConfig(UUID.fromString("c49c320f-3d01-4a4d-a141-5076d93d5a28"), ConfigPropertyKey.of("oauth.client_secret"), "Client Secret");
    public static final StringSourceConnectionConfigurationProperty OAUTH_ENDPOINT =
        ConnectorBuilders.stringConfig(UUID.fromString("8ead8582-b3ca-4409-81fc-e22a44c571c0"), ConfigPropertyKey.of("oauth.endpoint"), "OAuth Endpoint");
    /** Scopes, separated by spaces. */
    public static final StringSourceConnectionConfigurationProperty SCOPE =
        ConnectorBuilders.stringConfig(UUID.fromString("f531a9b8-fdf5-4f0f-ba69-200f92015135"), ConfigPropertyKey.of("oauth.scope"), "OAuth Scope");

    private OAuth2Configuration() {
    }
}
