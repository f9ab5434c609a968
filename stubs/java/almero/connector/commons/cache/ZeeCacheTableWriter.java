// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

import java.util.Map;

public final class ZeeCacheTableWriter {

    private final Map<String, byte[]> entries;

    ZeeCacheTableWriter(Map<String, byte[]> entries) {
        this.entries = entries;
    }

    public void add(String key, byte[] value) {
        entries.put(key, value);
    }
}
