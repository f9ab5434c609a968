// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.InternItemReference;

/**
 * Makes the reference to a database table as the database connectors catalog it:
 * {@code engine/host:port/prefix.../database/schema/table}, the database named only when the database connector
 * catalogs several (multi-catalog), the parts left empty left out.
 */
public final class DbReferenceFactory {

    private static final SimpleLogger log = SimpleLogger.of(DbReferenceFactory.class);

    private final String connectorId;
    private final String connectionName;

    public DbReferenceFactory(String connectorId, String connectionName) {
        this.connectorId = connectorId;
        this.connectionName = connectionName;
    }

    public InternItemReference itemReference(DbTable table, boolean multiCatalog) {
        List<String> segments = new ArrayList<>();
        segments.add(table.engine().name().toLowerCase(Locale.ROOT));
        if (table.host() != null) {
            segments.add(table.host() + ":" + (table.port() > 0 ? table.port() : table.engine().defaultPort()));
        }
        if (table.prefix() != null) {
            segments.addAll(table.prefix());
        }
        if (multiCatalog && table.database() != null) {
            segments.add(table.database());
        }
        if (table.schema() != null) {
            segments.add(table.schema());
        }
        segments.add(String.valueOf(table.table()));
        return InternItemReference.apply(ZeePaths.zeePath(segments));
    }

    public void close() {
        log.entry("db_reference_factory_close").with("connector_id", connectorId).with("connection", connectionName).debug();
    }
}
