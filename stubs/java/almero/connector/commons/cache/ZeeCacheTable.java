// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * A table of a cache: values by key, in the order they were added.
 */
public final class ZeeCacheTable {

    private final Map<String, byte[]> entries;

    ZeeCacheTable(Map<String, byte[]> entries) {
        this.entries = entries;
    }

    @Nullable
    public CacheData get(String key) {
        byte[] bytes = entries.get(key);
        return bytes == null ? null : new CacheData(bytes);
    }

    public Stream<CacheEntry> stream() {
        return entries.entrySet().stream().map(entry -> new CacheEntry(entry.getKey(), new CacheData(entry.getValue())));
    }
}
