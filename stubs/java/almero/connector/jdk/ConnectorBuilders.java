// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.jdk;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.ConnectorId;
import almero.connector.source.LongTextSourceTechnicalMetadata;
import almero.connector.source.SourceContactRelation;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceTechnicalMetadata;
import almero.connector.source.UrlSourceTechnicalMetadata;
import almero.connector.spi.SourceConnectorConfiguration;

/**
 * Entry point to the builders of what a connector describes and extracts.
 */
public final class ConnectorBuilders {

    private ConnectorBuilders() {
    }

    public static StringSourceConnectionConfigurationProperty stringConfig(UUID id, ConfigPropertyKey key, String label) {
        return new StringSourceConnectionConfigurationProperty(id, key, label);
    }

    public static StringSourceTechnicalMetadata stringData(UUID id, String label) {
        return new StringSourceTechnicalMetadata(id, label);
    }

    public static UrlSourceTechnicalMetadata urlData(UUID id, String label) {
        return new UrlSourceTechnicalMetadata(id, label);
    }

    public static LongTextSourceTechnicalMetadata longTextData(UUID id, String label) {
        return new LongTextSourceTechnicalMetadata(id, label);
    }

    public static SourceConnectorConfiguration.Builder sourceConnectorConfiguration(ConnectorId id) {
        return new SourceConnectorConfiguration.Builder(id);
    }

    public static SourceConnectorConfiguration.Form.Builder sourcePropertyForm(UUID id) {
        return new SourceConnectorConfiguration.Form.Builder(id);
    }

    public static SourceConnectorConfiguration.Section.Builder sourceSection(String label) {
        return new SourceConnectorConfiguration.Section.Builder(label);
    }

    public static SourceItem.Builder<SourceDataset> sourceDataset(String name) {
        return new SourceItem.Builder<>("dataset", name, SourceDataset::new);
    }

    public static SourceItem.Builder<SourceItem> sourceProcess(String name) {
        return new SourceItem.Builder<>("process", name, SourceItem::new);
    }

    public static SourceItem.Builder<SourceItem> sourceVisualization(String name) {
        return new SourceItem.Builder<>("visualization", name, SourceItem::new);
    }

    public static SourceField.Builder sourceField(String name) {
        return new SourceField.Builder(name);
    }

    public static SourceContactRelation.Builder contact(String role) {
        return new SourceContactRelation.Builder(role);
    }
}
