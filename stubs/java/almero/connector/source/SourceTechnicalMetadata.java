// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.util.UUID;

/**
 * A technical metadata that a connector declares and fills on its items.
 *
 * @param <T> the type of its values
 */
public abstract class SourceTechnicalMetadata<T> {

    private final UUID id;
    private final String label;

    protected SourceTechnicalMetadata(UUID id, String label) {
        this.id = id;
        this.label = label;
    }

    public UUID id() {
        return id;
    }

    public String label() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
