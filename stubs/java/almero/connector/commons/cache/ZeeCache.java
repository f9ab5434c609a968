// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.libs.time.TimeKeeper;

/**
 * A cache kept in one file: reused while its version matches, it is younger than its time to live and no reload
 * is asked; else filled again by its loader and written anew.
 * The file holds the version, the time it was written, then each table with its entries.
 */
public final class ZeeCache implements AutoCloseable {

    private static final SimpleLogger log = SimpleLogger.of(ZeeCache.class);

    private final Map<String, Map<String, byte[]>> tables;

    private ZeeCache(Map<String, Map<String, byte[]>> tables) {
        this.tables = tables;
    }

    public static ZeeCache of(int version, ZeeCacheConfig config, CacheReload reload, Consumer<ZeeCacheWriter> loader) {
        Path path = config.path();
        if (reload.reload()) {
            log.entry("cache_reload").with("path", path).with("cause", reload.cause()).info();
        } else if (Files.isRegularFile(path)) {
            Map<String, Map<String, byte[]>> tables = read(path, version, config);
            if (tables != null) {
                return new ZeeCache(tables);
            }
        }
        ZeeCacheWriter writer = new ZeeCacheWriter();
        loader.accept(writer);
        write(path, version, writer.tables);
        return new ZeeCache(writer.tables);
    }

    @Nullable
    public ZeeCacheTable getTable(String name) {
        Map<String, byte[]> entries = tables.get(name);
        return entries == null ? null : new ZeeCacheTable(entries);
    }

    @Override
    public void close() {
        tables.clear();
    }

    @Nullable
    private static Map<String, Map<String, byte[]>> read(Path path, int version, ZeeCacheConfig config) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            int fileVersion = in.readInt();
            Instant writtenAt = Instant.ofEpochMilli(in.readLong());
            if (fileVersion != version || writtenAt.plus(config.timeToLive()).isBefore(TimeKeeper.now())) {
                log.entry("cache_outdated").with("path", path).with("version", fileVersion).with("written_at", writtenAt).info();
                return null;
            }
            Map<String, Map<String, byte[]>> tables = new LinkedHashMap<>();
            for (int tableCount = in.readInt(); tableCount > 0; tableCount--) {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                tables.put(in.readUTF(), entries);
                for (int entryCount = in.readInt(); entryCount > 0; entryCount--) {
                    String key = in.readUTF();
                    entries.put(key, in.readNBytes(in.readInt()));
                }
            }
            return tables;
        } catch (IOException e) {
            log.entry("cache_unreadable").with("path", path).warn(e);
            return null;
        }
    }

    private static void write(Path path, int version, Map<String, Map<String, byte[]>> tables) {
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                out.writeInt(version);
                out.writeLong(TimeKeeper.now().toEpochMilli());
                out.writeInt(tables.size());
                for (Map.Entry<String, Map<String, byte[]>> table : tables.entrySet()) {
                    out.writeUTF(table.getKey());
                    out.writeInt(table.getValue().size());
                    for (Map.Entry<String, byte[]> entry : table.getValue().entrySet()) {
                        out.writeUTF(entry.getKey());
                        out.writeInt(entry.getValue().length);
                        out.write(entry.getValue());
                    }
                }
            }
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the cache " + path, e);
        }
    }
}
