/*
 * Handles SAP Business Warehouse cube expressions: the pattern captures only the host, and build
 * sets that host plus a mapper that turns each database table of the finished expression into a
 * path-based internal item reference. Unlike the Redshift parser it takes no constructor argument
 * and sets no engine, database or tables itself.
 */
package almero.connector.powerbi.utils.connection;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.util.StringUtil;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.powerbi.utils.Expression;
import almero.connector.source.InternItemReference;

public class SapBwConnection implements ConnectionParser {

    /**
     * Only the first quoted argument is captured as the host; anything after it in the call is not
     * examined.
     */
    private static final Pattern pattern = Pattern.compile("SapBusinessWarehouse\\.Cubes\\(\"(?<host>.*?)\"");

    public static SapBwConnection of() {
        return new SapBwConnection();
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher) throws SqlParserException {
        builder.withHost(matcher.group("host"))
            .withInternItemReferenceMapper(toInternItemReferences(ctx));
    }

    @Override
    public Function<Expression, List<InternItemReference>> toInternItemReferences(TracingContext ctx) {
        return expression -> expression.getDbTables().stream().map(table -> {
            // A table name with exactly one "/" refers to a query, its second part being the query name
            String[] sapQueryParts = table.table().split("/");
            List<String> segments;
            // Example: "a/b" splits into two parts and gives SapBwQuery, b; "a/b/" does too, since
            // split drops trailing empty strings; "cube" gives one part and falls to the else
            // branch.
            if(sapQueryParts.length == 2) {
                segments = List.of("SapBwQuery", sapQueryParts[1]);
            } else {
                // The cube path uses the table's database, falling back to the expression's
                // database through StringUtil.defaultTo, and does not include the table name
                // itself.
                segments = List.of("SapBwCube", StringUtil.defaultTo(table.database(), expression.getDatabase()));
            }
            return InternItemReference.apply(ZeePaths.zeePath(segments));
        }).collect(Collectors.toList());
    }
}
