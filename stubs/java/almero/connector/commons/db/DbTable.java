// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.db;

import java.util.List;

/**
 * A table of a database server; the prefix names what stands before the database (a cloud region, say).
 */
public record DbTable(DbEngine engine, String host, int port, List<String> prefix, String database, String schema,
                      String table) {

    public static Builder builder(DbEngine engine) {
        return new Builder(engine);
    }

    public static class Builder {
        private final DbEngine engine;
        private String host;
        private int port;
        private List<String> prefix;
        private String database;
        private String schema;
        private String table;

        private Builder(DbEngine engine) {
            this.engine = engine;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder prefix(List<String> prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public DbTable build() {
            return new DbTable(engine, host, port, prefix, database, schema, table);
        }
    }
}
