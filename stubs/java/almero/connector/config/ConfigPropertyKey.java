// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.config;

/**
 * Key of a configuration property, as the scanner's settings name it.
 */
public record ConfigPropertyKey(String value) {

    public static ConfigPropertyKey of(String value) {
        return new ConfigPropertyKey(value);
    }
}
