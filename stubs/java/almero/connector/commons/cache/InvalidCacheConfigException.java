// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

public class InvalidCacheConfigException extends RuntimeException {

    public InvalidCacheConfigException(String message) {
        super(message);
    }

    public InvalidCacheConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
