/*
 * Turns a matched Power BI Oracle.Database expression into builder settings with the engine fixed
 * to Oracle, reading host, port and database from the quoted address and tables from an optional
 * query. A port that is not a number is logged and left unset instead of failing the build.
 */
package almero.connector.powerbi.utils.connection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.db.DbEngine;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.util.StringUtil;
import almero.connector.powerbi.utils.Expression;
import almero.connector.powerbi.utils.InternItemReferenceUtil;

public class OracleConnection extends AbstractConnectionParser {

    private static final SimpleLogger log = SimpleLogger.of(OracleConnection.class);

    /**
     * For Oracle.Database("db1:1521/ORCL", [Query="select 1"]) this captures host db1, port 1521,
     * database ORCL and query select 1; the query runs from the first quote after the address to
     * the last quote, and port and database are optional parts of the address.
     */
    private static final Pattern pattern =
            Pattern.compile(
                    "Oracle\\.Database\\(\"(?<host>[^\"\\\\:/]*)(:(?<port>[^\"/]*))?(/(?<database>[^\"]*))?\"(.*?\"(?<query>(.*))\")?");

    public OracleConnection(InternItemReferenceUtil internItemReferenceUtil) {
        super(internItemReferenceUtil);
    }

    public static OracleConnection of(InternItemReferenceUtil internItemReferenceUtil) {
        return new OracleConnection(internItemReferenceUtil);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException {
        builder.withDbEngine(DbEngine.ORACLE)
                .withHost(matcher.group("host"))
                .withDatabase(matcher.group("database"))
                .withInternItemReferenceMapper(toInternItemReferences(ctx));

        // The port group is null when the address has no colon, as in Oracle.Database("db1"), so
        // no port is set.
        String port = matcher.group("port");
        if (StringUtil.nonEmpty(port)) {
            try {
                builder.withPort(Integer.parseInt(port));
            } catch (final NumberFormatException e) {
                log.entry("powerbi_oracle_connection_cannot_parse_port")
                        .with("port", port)
                        .error();
            }
        }

        // Tables are parsed only when the expression carries a quoted query after the address.
        String query = matcher.group("query");
        if (StringUtil.nonEmpty(query)) {
            builder.withDbTables(parseFirst(ctx, builder, query));
        }
    }
}
