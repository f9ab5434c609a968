/*
 * Shared base for connection parsers that map expressions to references through an
 * InternItemReferenceUtil and extract source tables from an embedded SQL statement. Closing a
 * parser also closes the util it was given.
 */
package almero.connector.powerbi.utils.connection;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import almero.connector.commons.db.DbTable;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParser;
import almero.connector.powerbi.utils.Expression;
import almero.connector.powerbi.utils.ExpressionParser;
import almero.connector.powerbi.utils.InternItemReferenceUtil;
import almero.connector.source.InternItemReference;

public abstract class AbstractConnectionParser implements ConnectionParser {

    private final InternItemReferenceUtil internItemReferenceUtil;

    public AbstractConnectionParser(InternItemReferenceUtil internItemReferenceUtil) {
        this.internItemReferenceUtil = internItemReferenceUtil;
    }

    @Override
    public Function<Expression, List<InternItemReference>> toInternItemReferences(
            TracingContext ctx) {
        // The tracing context is not passed on; every expression is mapped by the shared util.
        return internItemReferenceUtil::toInternItemReferences;
    }

    protected static List<DbTable> parseFirst(
            TracingContext ctx, Expression.Builder expBuilder, String sqlStatement) {
        // The builder's DB engine picks the SQL dialect, so callers must call withDbEngine before
        // this method. Only the first statement of the sanitized query is parsed, and each source
        // table is converted with the engine it reports.
        return SqlParser.of(expBuilder.getDbEngine())
                .parseFirst(ctx, ExpressionParser.sanitizeQuery(sqlStatement))
                .sourceTables()
                .stream()
                .map(table -> table.toDbTable(table.engine()).build())
                .collect(Collectors.toList());
    }

    @Override
    public void close() {
        internItemReferenceUtil.close();
    }
}
