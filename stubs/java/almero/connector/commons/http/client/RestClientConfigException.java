// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

/**
 * A REST client's settings that cannot be used.
 */
public class RestClientConfigException extends RuntimeException {

    public RestClientConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
