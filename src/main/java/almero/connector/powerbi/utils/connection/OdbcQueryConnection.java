/*
 * Turns a matched Power BI ODBC expression, either Odbc.Query or Odbc.DataSource, into database
 * engine, host, port, database and table settings on an Expression.Builder. build picks the
 * connection string from whichever form matched, splits it into key/value parts, and takes the
 * connection details from a configured Dsn when a dsn key is present, or from the driver, server,
 * port and database keys otherwise. The builder is only filled when an engine name was found.
 * Tables come from parsing the query text, which only the Odbc.Query form carries.
 */
package almero.connector.powerbi.utils.connection;

import java.util.Collections;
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

public class OdbcQueryConnection extends AbstractConnectionParser {

    private static final SimpleLogger log = SimpleLogger.of(OdbcQueryConnection.class);

    /**
     * The first alternative matches Odbc.Query("dsn=Sales", "select * from t") and captures
     * connection dsn=Sales and query select * from t, with the quotes around the connection
     * optional. The second matches Odbc.DataSource("dsn=Sales" and fills only dsConnection, so the
     * query group is null for that form.
     */
    private static final Pattern pattern =
            Pattern.compile(
                    "Odbc\\.(Query\\(\"?(?<connection>.*?)\"?, ?\"(?<query>.*?)\"\\)|DataSource\\(\"(?<dsConnection>.*?)\")");

    /**
     * Configured data sources keyed by DSN name; looked up with the value of the connection
     * string's dsn entry.
     */
    private final Map<String, Dsn> dsnMap;

    public OdbcQueryConnection(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        super(internItemReferenceUtil);
        this.dsnMap = dsnMap;
    }

    public static OdbcQueryConnection of(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        return new OdbcQueryConnection(internItemReferenceUtil, dsnMap);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException {
        // Only one alternative of the pattern can match, so the Query connection is taken if
        // present, otherwise the DataSource connection.
        Map<String, String> connectionParts =
                parseConnection(
                        ctx,
                        StringUtil.nonEmpty(matcher.group("connection"))
                                ? matcher.group("connection")
                                : matcher.group("dsConnection"));

        String engine = null;
        String host = null;
        String port = null;
        String database = null;
        if (connectionParts.containsKey("dsn")) {
            if (dsnMap.containsKey(connectionParts.get("dsn"))) {
                Dsn dsn = dsnMap.get(connectionParts.get("dsn"));
                engine = dsn.getEngine();
                host = dsn.getHost();
                port = dsn.getPort();
                database = dsn.getDatabase();
            } else {
                log.entry("powerbi_missing_dsn_configuration")
                        .context(ctx)
                        .with("dsn_name", connectionParts.get("dsn"))
                        .error();
            }
        } else {
            // Without a DSN the details are read straight from the connection string; a missing
            // driver key leaves engine null and nothing is built.
            engine = connectionParts.get("driver");
            host = connectionParts.get("server");
            port = connectionParts.get("port");
            database = connectionParts.get("database");
        }

        if (StringUtil.nonEmpty(engine)) {
            DbEngine dbEngine = deduct(ctx, engine);
            String query = matcher.group("query");
            log.entry("powerbi_parse_odbc_query")
                    .context(ctx)
                    .with("connection_parts", connectionParts)
                    .with("query", query)
                    .info();

            // Host and database may still be null here, for example when the connection string
            // names a driver but no server.
            builder.withDbEngine(dbEngine)
                    .withHost(host)
                    .withDatabase(database)
                    .withInternItemReferenceMapper(toInternItemReferences(ctx));

            if (StringUtil.nonEmpty(port)) {
                builder.withPort(Integer.parseInt(port));
            }

            // Only the Odbc.Query form sets the query group, so Odbc.DataSource expressions yield
            // no tables.
            if (StringUtil.nonEmpty(query)) {
                builder.withDbTables(parseFirst(ctx, builder, query));
            }
        }
    }

    /**
     * A null string gives an empty map, which has no dsn or driver entry, so build ends up setting
     * nothing.
     */
    private Map<String, String> parseConnection(TracingContext ctx, String connectionString) {
        if (connectionString == null) {
            log.entry("powerbi_cannot_parse_empty_connection_string").context(ctx).warn();
            return Collections.emptyMap();
        }
        Map<String, String> connectionParts = ConnectionStrings.parseMap(connectionString);
        log.entry("powerbi_parsed_connection_parts")
                .context(ctx)
                .with("raw", connectionString)
                .with("parsed", connectionParts)
                .info();
        return connectionParts;
    }

    /**
     * Accepts both short engine names and braced ODBC driver names, so {SnowflakeDSIIDriver} and
     * snowflake both give SNOWFLAKE; any other value is logged and mapped to UNKNOWN, which build
     * still applies.
     */
    private DbEngine deduct(TracingContext ctx, String engine) {
        switch (engine) {
            case "snowflake":
            case "{SnowflakeDSIIDriver}":
                return DbEngine.SNOWFLAKE;
            case "redshift":
            case "{Amazon Redshift (x64)}":
                return DbEngine.REDSHIFT;
            case "sqlserver":
                return DbEngine.SQLSERVER;
            case "oracle":
                return DbEngine.ORACLE;
            case "athena":
            case "{Simba Athena ODBC Driver}":
                return DbEngine.ATHENA;
            case "denodo":
                return DbEngine.DENODO;
            default:
                log.entry("powerbi_unknown_db_engine").context(ctx).with("engine", engine).warn();
                return DbEngine.UNKNOWN;
        }
    }
}
