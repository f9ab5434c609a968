// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.util.UUID;

import almero.connector.jdk.LabeledUrl;

public class UrlSourceTechnicalMetadata extends SourceTechnicalMetadata<LabeledUrl> {

    public UrlSourceTechnicalMetadata(UUID id, String label) {
        super(id, label);
    }
}
