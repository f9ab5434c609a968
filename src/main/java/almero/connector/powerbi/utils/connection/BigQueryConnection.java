/*
 * Handles GoogleBigQuery.Database sources: the project id becomes the database, and an optional
 * native query is parsed for its source tables.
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

public class BigQueryConnection extends AbstractConnectionParser {

    /**
     * The whole argument part is optional, so a bare GoogleBigQuery.Database( still matches and
     * leaves projectId and query null. query is the first quoted text after the Name value that is
     * followed by a comma.
     */
    private static final Pattern pattern =
            Pattern.compile(
                    "GoogleBigQuery\\.Database\\((.*Name=\"(?<projectId>.*?)\".*?\"(?<query>.*?)\",)?");

    public BigQueryConnection(InternItemReferenceUtil internItemReferenceUtil) {
        super(internItemReferenceUtil);
    }

    public static BigQueryConnection of(InternItemReferenceUtil internItemReferenceUtil) {
        return new BigQueryConnection(internItemReferenceUtil);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException {
        // The engine must be set before parseFirst below, which reads it from the builder; a null
        // projectId is passed through as the database.
        builder.withDbEngine(DbEngine.BIGQUERY)
                .withDatabase(matcher.group("projectId"))
                .withInternItemReferenceMapper(toInternItemReferences(ctx));
        String query = matcher.group("query");
        if (StringUtil.nonEmpty(query)) {
            builder.withDbTables(parseFirst(ctx, builder, query));
        }
    }
}
