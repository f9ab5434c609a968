/*
 * Handles Denodo.Contents sources by recording the Denodo engine, the host, port and database, and
 * the source tables of an optional native query. The first argument is tried as a DSN name in the
 * configured map and, failing that, parsed as a connection string into key-value pairs. Missing
 * host or server details are logged and leave those fields unset, but the engine, mapper and query
 * tables are still applied.
 */
package almero.connector.powerbi.utils.connection;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.db.ConnectionStrings;
import almero.connector.commons.db.DbEngine;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.util.StringUtil;
import almero.connector.powerbi.utils.Dsn;
import almero.connector.powerbi.utils.Expression;
import almero.connector.powerbi.utils.InternItemReferenceUtil;

public class DenodoConnection extends AbstractConnectionParser {

    /**
     * Port used when neither the DSN nor the connection string supplies one.
     */
    private static final int DENODO_ODBC_DEFAULT_PORT = 9996;

    private static final SimpleLogger log = SimpleLogger.of(DenodoConnection.class);

    /**
     * The connection group stops at a quote, backslash, pipe or comma, so only the text before the
     * first such character is taken. The optional braces part is skipped, and query is a quoted
     * string that may contain doubled quotes or backslash escapes.
     */
    private static final Pattern pattern =
            Pattern.compile(
                    "Denodo\\.Contents\\((\")?(?<connection>[^\"\\\\|,]*)(\")?.*?\\)(\\{.*?})?(.*?\"(?<query>(?:[^\"\\\\]|\\\\\\\\.|\"\")*)\")?");

    private final Map<String, Dsn> dsnMap;

    public DenodoConnection(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        super(internItemReferenceUtil);
        this.dsnMap = dsnMap;
    }

    public static DenodoConnection of(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        return new DenodoConnection(internItemReferenceUtil, dsnMap);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException {
        // Set up front so that parseFirst at the end has an engine even when the connection
        // details are rejected.
        builder.withDbEngine(DbEngine.DENODO).withInternItemReferenceMapper(toInternItemReferences(ctx));
        String connectionString = matcher.group("connection");
        if (StringUtil.nonEmpty(connectionString)) {
            // By default, connectionString is the data source name
            Dsn dsn = dsnMap.get(connectionString);
            if (dsn != null) {
                log.entry("powerbi_denodo_found_dsn_config")
                        .context(ctx)
                        .with("dsn_name", connectionString)
                        .with("configured_dsn", dsn)
                        .debug();
                String host = dsn.getHost();
                String database = dsn.getDatabase();
                String dsnPort = dsn.getPort();
                int port;
                // An empty or null DSN port falls back to 9996 with a warning; a non-numeric port
                // makes Integer.parseInt throw NumberFormatException, which propagates out of
                // build.
                if (StringUtil.nonEmpty(dsnPort)) {
                    port = Integer.parseInt(dsnPort);
                } else {
                    log.entry("powerbi_denodo_connection_missing_dsn_port")
                            .with("using_default", DENODO_ODBC_DEFAULT_PORT)
                            .context(ctx)
                            .warn();
                    port = DENODO_ODBC_DEFAULT_PORT;
                }
                // A host is required for a DSN; without it, only the engine and mapper are set,
                // even when the port and database are known.
                if (StringUtil.nonEmpty(host)) {
                    builder.withHost(dsn.getHost()).withPort(port).withDatabase(dsn.getDatabase());
                } else {
                    log.entry("powerbi_denodo_connection_missing_dsn_host")
                            .context(ctx)
                            .with("dsn_host", host)
                            .with("dsn_port (optional, default = 9996)", port)
                            .with("dsn_database (optional)", database)
                            .error();
                }
            } else {
                // The text is not a known DSN name, so it is read as a connection string and the
                // lowercase keys port, server and database are looked up.
                Map<String, String> connectionStringToMap =
                        ConnectionStrings.parseMap(connectionString);
                String port = connectionStringToMap.get("port");
                String server = connectionStringToMap.get("server");
                String database = connectionStringToMap.get("database");
                // Server and database are both required and the port is optional; for server h and
                // database d with no port, the builder gets h, d and 9996.
                if (StringUtil.noneEmpty(server) && StringUtil.noneEmpty(database)) {
                    builder.withHost(server)
                            .withDatabase(database)
                            .withPort(
                                    StringUtil.nonEmpty(port)
                                            ? Integer.parseInt(port)
                                            : DENODO_ODBC_DEFAULT_PORT);
                } else {
                    log.entry("powerbi_denodo_connection_missing_information")
                            .context(ctx)
                            .with("port", port)
                            .with("server", server)
                            .with("database", database)
                            .with("connection_string", connectionString)
                            .error();
                }
            }
        }
        // The query is parsed whenever present, whether or not the connection details were
        // resolved.
        String query = matcher.group("query");
        if (StringUtil.nonEmpty(query)) {
            builder.withDbTables(parseFirst(ctx, builder, query));
        }
    }
}
