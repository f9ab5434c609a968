// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.jdk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import almero.connector.source.SourceTechnicalMetadata;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * Values of a connector's configuration properties or of an item's technical metadata. A map is never changed:
 * {@code put} returns a new map holding the value too, or the same map when the value is null.
 */
public final class PropertyValueMap {

    private final Map<Object, Object> values;

    private PropertyValueMap(Map<Object, Object> values) {
        this.values = values;
    }

    public static PropertyValueMap create() {
        return new PropertyValueMap(Map.of());
    }

    public PropertyValueMap put(StringSourceConnectionConfigurationProperty property, @Nullable String value) {
        return with(property, value);
    }

    public <T> PropertyValueMap put(SourceTechnicalMetadata<T> metadata, @Nullable T value) {
        return with(metadata, value);
    }

    public Optional<String> get(StringSourceConnectionConfigurationProperty property) {
        return Optional.ofNullable((String) values.get(property));
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(SourceTechnicalMetadata<T> metadata) {
        return Optional.ofNullable((T) values.get(metadata));
    }

    private PropertyValueMap with(Object key, @Nullable Object value) {
        if (value == null) {
            return this;
        }
        Map<Object, Object> copy = new LinkedHashMap<>(values);
        copy.put(key, value);
        return new PropertyValueMap(copy);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
