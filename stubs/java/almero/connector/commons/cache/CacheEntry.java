// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

public record CacheEntry(String key, CacheData value) {
}
