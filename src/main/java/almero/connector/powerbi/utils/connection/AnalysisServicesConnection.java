/*
 * Resolves an AnalysisServices.Database source whose address names a Power BI workspace and a
 * report. build looks the workspace up by name in the PowerBiRepository, finds the report with the
 * decoded name, and records the workspace id and the report's dataset id on the builder. The
 * mapper then turns those ids plus the expression's table name into a single reference path. The
 * class holds no resources, so close() is the inherited no-op.
 */
package almero.connector.powerbi.utils.connection;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.powerbi.PowerBiRepository;
import almero.connector.powerbi.api.WorkspaceInfo;
import almero.connector.powerbi.utils.Expression;
import almero.connector.source.InternItemReference;

public class AnalysisServicesConnection implements ConnectionParser {

    private static final SimpleLogger log = SimpleLogger.of(AnalysisServicesConnection.class);

    /**
     * groupName is captured lazily up to the first quote after the myorg/ path, while the greedy
     * .* makes reportName the last quoted string just before the closing parenthesis.
     */
    private static final Pattern pattern =
            Pattern.compile(
                    "AnalysisServices\\.Database\\(\"powerbi://api.powerbi.com/v1.0/myorg/(?<groupName>.*?)\".*\"(?<reportName>.*?)\"\\)");

    private final PowerBiRepository powerBiRepository;

    public AnalysisServicesConnection(PowerBiRepository powerBiRepository) {
        this.powerBiRepository = powerBiRepository;
    }

    public static AnalysisServicesConnection of(PowerBiRepository powerBiRepository) {
        return new AnalysisServicesConnection(powerBiRepository);
    }

    @Override
    public Pattern pattern() {
        return pattern;
    }

    @Override
    public void build(TracingContext ctx, Expression.Builder builder, Matcher matcher)
            throws SqlParserException {
        String groupName = matcher.group("groupName");
        // The lookup uses the raw captured group name; only the report name is URL-decoded.
        WorkspaceInfo workspaceInfo = powerBiRepository.getWorkspaceByName(ctx, groupName);
        if (workspaceInfo != null) {
            // Report names are compared exactly after UTF-8 URL decoding, so a capture of
            // Sales%20Q1 matches a report named Sales Q1. The first match wins, and when none
            // matches the builder is left unchanged with no log entry.
            workspaceInfo.getReports().stream()
                    .filter(
                            report ->
                                    report.getName()
                                            .equals(
                                                    URLDecoder.decode(
                                                            matcher.group("reportName"),
                                                            StandardCharsets.UTF_8)))
                    .findFirst()
                    .ifPresent(
                            report ->
                                    builder.withWorkspaceId(workspaceInfo.getId())
                                            .withDatasetId(report.getDatasetId())
                                            .withInternItemReferenceMapper(
                                                    toInternItemReferences(ctx)));
        } else {
            log.entry("power_bi_parse_analyse_service_connection_failure")
                    .context(ctx)
                    .with("group_name", groupName)
                    .error();
        }
    }

    @Override
    public Function<Expression, List<InternItemReference>> toInternItemReferences(
            TracingContext ctx) {
        // Yields one reference whose path has two parts; for workspace w1, dataset d2 and table
        // Sales, the path is w1.dataset.d2 followed by Sales.
        return expression ->
                List.of(
                        InternItemReference.apply(
                                ZeePaths.zeePath(
                                        List.of(
                                                expression.getWorkspaceId() + ".dataset." + expression.getDatasetId(),
                                                expression.getTableName()))));
    }
}
