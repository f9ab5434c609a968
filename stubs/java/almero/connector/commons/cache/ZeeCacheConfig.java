// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Where a cache is kept and how long it stays valid.
 */
public record ZeeCacheConfig(Path path, Duration timeToLive) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Path path;
        private Duration timeToLive;

        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        public Builder timeToLive(Duration timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

        /**
         * @throws InvalidCacheConfigException when the cache file's folder cannot be had
         */
        public ZeeCacheConfig build() {
            Path folder = path.toAbsolutePath().getParent();
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                throw new InvalidCacheConfigException("Cannot create the cache folder " + folder, e);
            }
            return new ZeeCacheConfig(path, timeToLive);
        }
    }
}
