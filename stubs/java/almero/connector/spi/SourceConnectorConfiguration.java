// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.source.SourceTechnicalMetadata;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * What a connector describes of itself to the scanner: its kind, class, configuration form, technical metadata
 * and the code of its items.
 */
public record SourceConnectorConfiguration(ConnectorId id, ConnectorType connectorType, Class<?> connectorClass,
                                           Form dataStorageForm, List<SourceTechnicalMetadata<?>> technicalMetadata,
                                           String itemCode) {

    /**
     * A configuration form: its sections of properties.
     */
    public record Form(UUID id, String label, List<Section> sections) {

        public static class Builder {
            private final UUID id;
            private String label;
            private final List<Section> sections = new ArrayList<>();

            public Builder(UUID id) {
                this.id = id;
            }

            public Builder label(String label) {
                this.label = label;
                return this;
            }

            public Builder section(Section section) {
                sections.add(section);
                return this;
            }

            public Form build() {
                return new Form(id, label, List.copyOf(sections));
            }
        }
    }

    public record Section(String label, List<StringSourceConnectionConfigurationProperty> properties) {

        public static class Builder {
            private final String label;
            private final List<StringSourceConnectionConfigurationProperty> properties = new ArrayList<>();

            public Builder(String label) {
                this.label = label;
            }

            public Builder property(StringSourceConnectionConfigurationProperty property) {
                properties.add(property);
                return this;
            }

            public Section build() {
                return new Section(label, List.copyOf(properties));
            }
        }
    }

    public static class Builder {
        private final ConnectorId id;
        private ConnectorType connectorType;
        private Class<?> connectorClass;
        private Form dataStorageForm;
        private final List<SourceTechnicalMetadata<?>> technicalMetadata = new ArrayList<>();
        private String itemCode;

        public Builder(ConnectorId id) {
            this.id = id;
        }

        public Builder connectorType(ConnectorType connectorType) {
            this.connectorType = connectorType;
            return this;
        }

        public Builder connectorClass(Class<?> connectorClass) {
            this.connectorClass = connectorClass;
            return this;
        }

        public Builder dataStorageForm(Form dataStorageForm) {
            this.dataStorageForm = dataStorageForm;
            return this;
        }

        public Builder technicalMetadata(SourceTechnicalMetadata<?> metadata) {
            technicalMetadata.add(metadata);
            return this;
        }

        public Builder itemCode(String itemCode) {
            this.itemCode = itemCode;
            return this;
        }

        public SourceConnectorConfiguration build() {
            return new SourceConnectorConfiguration(id, connectorType, connectorClass, dataStorageForm,
                    List.copyOf(technicalMetadata), itemCode);
        }
    }
}
