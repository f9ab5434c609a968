/*
 * Handles AmazonAthena.Databases sources, whose first quoted argument is a data source name looked
 * up in a configured DSN map. A DSN that is found and has an AWS region sets the Athena engine,
 * the region and the reference mapper on the builder. Otherwise an error is logged and the builder
 * is left untouched. No SQL is parsed here, so no tables are added.
 */
package almero.connector.powerbi.utils.connection;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.db.DbEngine;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.util.StringUtil;
import almero.connector.powerbi.utils.Dsn;
import almero.connector.powerbi.utils.Expression;
import almero.connector.powerbi.utils.InternItemReferenceUtil;

public class AthenaConnection extends AbstractConnectionParser {

    private static final SimpleLogger log = SimpleLogger.of(AthenaConnection.class);

    private static final Pattern pattern =
            Pattern.compile("AmazonAthena\\.Databases\\(\"(?<dsnName>.*?)\"");

    private final Map<String, Dsn> dsnMap;

    public AthenaConnection(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        super(internItemReferenceUtil);
        this.dsnMap = dsnMap;
    }

    public static AthenaConnection of(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        return new AthenaConnection(internItemReferenceUtil, dsnMap);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException {
        String dsnName = matcher.group("dsnName");
        if (dsnName != null) {
            // The lookup uses an exact key, so the captured name must match the map key as written
            // in the expression.
            Dsn dsn = dsnMap.get(dsnName);
            // A missing DSN and one whose region fails the noneEmpty check share one error entry;
            // the logged DSN value may be null.
            if (dsn == null || !StringUtil.noneEmpty(dsn.getAwsRegion())) {
                log.entry("powerbi_athena_connection_missing_dsn_or_aws_region")
                        .context(ctx)
                        .with("dsn_name", dsnName)
                        .with("dsn", dsn)
                        .error();
            } else {
                // The engine, region and mapper are set together only when both the DSN and its
                // region are known, so a partial Athena setup never reaches the builder.
                builder.withDbEngine(DbEngine.ATHENA)
                        .withRegionId(dsn.getAwsRegion())
                        .withInternItemReferenceMapper(toInternItemReferences(ctx));
            }
        } else {
            log.entry("powerbi_athena_connection_missing_dsn_name").context(ctx).error();
        }
    }
}
