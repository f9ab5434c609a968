/*
 * Parses Amazon Redshift connection expressions: the shared pattern captures host, database and an
 * optional trailing query string, and build copies these onto the expression builder with the
 * Redshift engine. Tables are parsed from the query only when one is present, and the reference
 * mapper is taken from the parent parser.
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

public class RedshiftConnection extends AbstractConnectionParser {

    /**
     * For AmazonRedshift.Database("h", "db") the match gives host h and database db and leaves the
     * query group unmatched; further arguments after the database are skipped lazily up to the
     * closing parenthesis.
     */
    private static final Pattern pattern =
    Pattern.compile("AmazonRedshift.Database\\(\"(?<host>.*?)\", ?\"(?<database>.*?)\",?.*?\\)(, ?\"(?<query>.*)\")?");

    public RedshiftConnection(InternItemReferenceUtil internItemReferenceUtil) {
        super(internItemReferenceUtil);
    }

    public static RedshiftConnection of(InternItemReferenceUtil internItemReferenceUtil) {
        return new RedshiftConnection(internItemReferenceUtil);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher) throws SqlParserException {
        builder.withDbEngine(DbEngine.REDSHIFT)
            .withHost(matcher.group("host"))
            .withDatabase(matcher.group("database"))
            .withInternItemReferenceMapper(toInternItemReferences(ctx));
        String query = matcher.group("query");
        // The query group is optional, so the database tables are set only when a non-empty query
        // was captured; otherwise the builder's tables are left as they were.
        if(StringUtil.nonEmpty(query)) {
            builder.withDbTables(parseFirst(ctx, builder, query));
        }
    }


}
