// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.zeepath;

public class InvalidZeePathException extends RuntimeException {

    public InvalidZeePathException(String message) {
        super(message);
    }

    public InvalidZeePathException(String message, Throwable cause) {
        super(message, cause);
    }
}
