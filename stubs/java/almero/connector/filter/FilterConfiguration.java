// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public final class FilterConfiguration {

    private static final StringSourceConnectionConfigurationProperty FILTER =
        ConnectorBuilders.stringConfig(UUID.fromString("dce25d54-7213-4ae9-8405-d580cc2784a1"), ConfigPropertyKey.of("filter"), "Filter");

    private FilterConfiguration() {
    }

    /**
     * @return the property holding the filter on the items to catalog, written in the {@link FilterParser} language
     */
    public static StringSourceConnectionConfigurationProperty filterConf() {
        return FILTER;
    }
}
