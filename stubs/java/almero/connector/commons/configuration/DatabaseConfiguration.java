// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.configuration;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public final class DatabaseConfiguration {

    /** "true" when the databases referenced are cataloged with their database name (one catalog each). */
    public static final StringSourceConnectionConfigurationProperty MULTI_CATALOG_ENABLED =
        ConnectorBuilders.stringConfig(UUID.fromString("9c4f63e7-e3c8-405e-8fbc-c69bcd10493f"), ConfigPropertyKey.of("multi_catalog.enabled"), "Multi-catalog Enabled");

    private DatabaseConfiguration() {
    }
}
