// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

/**
 * Kind of source a connector catalogs.
 */
public record ConnectorType(String name) {

    public static ConnectorType visualization() {
        return new ConnectorType("visualization");
    }
}
