// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

public record ConnectorId(String name) {
}
