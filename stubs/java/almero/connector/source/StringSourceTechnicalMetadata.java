// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.util.UUID;

public class StringSourceTechnicalMetadata extends SourceTechnicalMetadata<String> {

    public StringSourceTechnicalMetadata(UUID id, String label) {
        super(id, label);
    }
}
