// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.http.client;

public class RestClientException extends RestException {

    public RestClientException(String message) {
        super(message, null);
    }

    public RestClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
