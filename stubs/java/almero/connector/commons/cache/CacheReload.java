// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

/**
 * Whether a cache must be loaded again though it is still valid, and why.
 */
public record CacheReload(boolean reload, String cause) {

    public static CacheReload noReload() {
        return new CacheReload(false, null);
    }

    public static CacheReload reload(String cause) {
        return new CacheReload(true, cause);
    }
}
