// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;

/**
 * A text property of a connector's configuration form.
 */
public record StringSourceConnectionConfigurationProperty(UUID id, ConfigPropertyKey key, String label) {
}
