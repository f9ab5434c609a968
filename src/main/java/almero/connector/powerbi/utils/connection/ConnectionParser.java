/*
 * Contract for one data-source kind: pattern() recognizes its call in an expression, build() fills
 * an Expression.Builder from the match, and toInternItemReferences supplies the mapper. close()
 * does nothing unless an implementation owns resources.
 */
package almero.connector.powerbi.utils.connection;

import java.io.Closeable;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.powerbi.utils.Expression;
import almero.connector.source.InternItemReference;

public interface ConnectionParser extends Closeable {

    Pattern pattern();

    void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException;

    Function<Expression, List<InternItemReference>> toInternItemReferences(TracingContext ctx);

    @Override
    default void close() {}
}
