// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.db;

/**
 * Database engines, with the port their servers listen on by default.
 */
public enum DbEngine {
    UNKNOWN(0),
    SNOWFLAKE(443),
    BIGQUERY(443),
    SQLSERVER(1433),
    ORACLE(1521),
    REDSHIFT(5439),
    DENODO(9999),
    ATHENA(443);

    private final int defaultPort;

    DbEngine(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int defaultPort() {
        return defaultPort;
    }
}
