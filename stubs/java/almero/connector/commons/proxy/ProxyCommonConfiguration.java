// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.proxy;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.spi.SourceConnectorConfiguration;

public final class ProxyCommonConfiguration {

    public static final StringSourceConnectionConfigurationProperty HOST =
        ConnectorBuilders.stringConfig(UUID.fromString("e3bf072f-6f65-4219-9aff-bc3d08cf7948"), ConfigPropertyKey.of("proxy.host"), "Proxy Host");
    public static final StringSourceConnectionConfigurationProperty PORT =
        ConnectorBuilders.stringConfig(UUID.fromString("95887d83-e4a5-4b1b-b972-6e75d948fec9"), ConfigPropertyKey.of("proxy.port"), "Proxy Port");

    private ProxyCommonConfiguration() {
    }

    public static SourceConnectorConfiguration.Section section() {
        return ConnectorBuilders.sourceSection("Proxy").property(HOST).property(PORT).build();
    }
}
