// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import almero.connector.jdk.JDataType;
import almero.connector.jdk.PropertyValueMap;

/**
 * A field of a dataset.
 */
public record SourceField(String name, String key, int nativeIndex, String nativeType, JDataType dataType,
                          String description, String markdownDescription, PropertyValueMap sourceProperties) {

    public static class Builder {
        private final String name;
        private String key;
        private int nativeIndex;
        private String nativeType;
        private JDataType dataType = JDataType.Unknown;
        private String description;
        private String markdownDescription;
        private PropertyValueMap sourceProperties = PropertyValueMap.create();

        public Builder(String name) {
            this.name = name;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder nativeIndex(int nativeIndex) {
            this.nativeIndex = nativeIndex;
            return this;
        }

        public Builder nativeType(String nativeType) {
            this.nativeType = nativeType;
            return this;
        }

        public Builder dataType(JDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder markdownDescription(String markdownDescription) {
            this.markdownDescription = markdownDescription;
            return this;
        }

        public Builder sourceProperties(PropertyValueMap sourceProperties) {
            this.sourceProperties = sourceProperties;
            return this;
        }

        public SourceField build() {
            return new SourceField(name, key, nativeIndex, nativeType, dataType, description, markdownDescription, sourceProperties);
        }
    }
}
