// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector;

import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * A connector setting that cannot be used; names the property at fault when it is known.
 */
public class ConnectorConfigurationException extends RuntimeException {

    private final StringSourceConnectionConfigurationProperty property;

    public ConnectorConfigurationException(String message) {
        this(null, message, null);
    }

    public ConnectorConfigurationException(StringSourceConnectionConfigurationProperty property, String message, Throwable cause) {
        super(message, cause);
        this.property = property;
    }

    public StringSourceConnectionConfigurationProperty property() {
        return property;
    }
}
