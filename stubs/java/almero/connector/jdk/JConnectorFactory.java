// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.jdk;

import org.pf4j.ExtensionPoint;

import almero.connector.spi.SourceConnectorConfiguration;

/**
 * What a connector plug-in offers the scanner, which finds it as a pf4j extension: the configuration form it
 * describes, and connectors created from the values typed in it.
 */
public abstract class JConnectorFactory implements ExtensionPoint {

    public abstract SourceConnectorConfiguration configuration();

    public abstract JDatasetCollect newConnector(PropertyValueMap configuration, String name);
}
