// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.jdk;

import java.net.URI;

public record LabeledUrl(URI url, String label) {
}
