// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

/**
 * A REST call that failed.
 */
public class RestException extends RuntimeException {

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
