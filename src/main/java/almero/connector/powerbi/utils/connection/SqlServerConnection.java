/*
 * Maps a matched Sql.Database source expression onto an Expression.Builder for SQL Server,
 * splitting the server text into host and port and parsing any embedded Query for its first
 * tables.
 */
package almero.connector.powerbi.utils.connection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.db.DbEngine;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.util.StringUtil;
import almero.connector.powerbi.utils.Expression;
import almero.connector.powerbi.utils.InternItemReferenceUtil;

public class SqlServerConnection extends AbstractConnectionParser {

    /**
     * The query group is optional and needs ] right after its closing quote, e.g.
     * Sql.Database("srv", "db", [Query="select 1"]) gives query select 1.
     */
    private static final Pattern pattern = Pattern.compile("Sql.Database\\(\"(?<host>.*?)\".*?\"(?<database>.*?)\"(.*?Query=\"(?<query>.*?)\"])?\\)");

    public SqlServerConnection(InternItemReferenceUtil internItemReferenceUtil) {
        super(internItemReferenceUtil);
    }

    public static SqlServerConnection of(InternItemReferenceUtil internItemReferenceUtil) {
        return new SqlServerConnection(internItemReferenceUtil);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher) throws SqlParserException {
        // A leading tcp:, np: or lpc: prefix is dropped in any case, then the text splits on ':'
        // or ','; e.g. tcp:srv,1433 gives [srv, 1433].
        String [] hostPort = matcher.group("host").replaceFirst("(?i)^(tcp|np|lpc):", "").split("[:,]");
        // A port is taken only when the split gives exactly two parts, otherwise the engine
        // default applies; a non-numeric second part makes parseInt throw NumberFormatException.
        builder.withDbEngine(DbEngine.SQLSERVER)
            .withHost(hostPort[0])
            .withPort(hostPort.length == 2 ? Integer.parseInt(hostPort[1]) : DbEngine.SQLSERVER.defaultPort())
            .withDatabase(matcher.group("database"))
            .withInternItemReferenceMapper(toInternItemReferences(ctx));
        // The query is parsed only when non-empty.
        if(StringUtil.nonEmpty(matcher.group("query"))) {
            builder.withDbTables(parseFirst(ctx, builder, matcher.group("query")));
        }
    }
}
