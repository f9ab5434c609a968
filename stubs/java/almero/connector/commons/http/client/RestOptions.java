// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

/**
 * Options of a REST call; the connector asks for none.
 */
public enum RestOptions {
}
