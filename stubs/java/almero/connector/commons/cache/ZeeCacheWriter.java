// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a cache's loader fills: tables of values by key.
 */
public final class ZeeCacheWriter {

    final Map<String, Map<String, byte[]>> tables = new LinkedHashMap<>();

    ZeeCacheWriter() {
    }

    public ZeeCacheTableWriter table(String name) {
        return new ZeeCacheTableWriter(tables.computeIfAbsent(name, n -> new LinkedHashMap<>()));
    }
}
