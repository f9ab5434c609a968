// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

/**
 * The resource asked for does not exist (HTTP 404).
 */
public class HttpNotFoundException extends RestException {

    public HttpNotFoundException(String message) {
        super(message, null);
    }
}
