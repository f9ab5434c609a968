/*
 * Builds the filter that decides which Power BI reports are included, using the connector's
 * generic filter setting. An expression may use the keys "workspace" and "report". Each test
 * passes both names together as one item. When the setting is missing or empty, Filter.always() is
 * used instead of a parsed filter. A parse failure is logged and rethrown as a configuration
 * exception on that setting.
 */
package almero.connector.powerbi.filters;

import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.filter.FilterItem;
import almero.connector.filter.FilterKey;
import almero.connector.filter.FilterKeyValue;
import almero.connector.filter.FilterParser;
import almero.connector.filter.FilterValue;
import almero.connector.jdk.PropertyValueMap;

/**
 * Wraps a {@link Filter} to filter PowerBi visualization/report in / out.
 */
public class VisualizationFilter {

    private static final SimpleLogger log = SimpleLogger.of(VisualizationFilter.class);
    public static final FilterKey workspaceKey = FilterKey.of("workspace");
    /**
     * Together with workspaceKey, these are the only keys the parser accepts, so an expression can
     * refer to the workspace name, the report name, or both.
     */
    public static final FilterKey reportKey = FilterKey.of("report");

    private final Filter filter;

    public VisualizationFilter(Filter filter) {
        this.filter = Objects.requireNonNull(filter);
    }

    public boolean matches(final String workspace, final String report) {
        // Both names go into one item, so a rule such as workspace-and-report is judged against
        // the pair. For example, matches("Sales", "Q1") gives the filter workspace=Sales and
        // report=Q1 at once.
        return filter.matches(FilterItem.of(
                FilterKeyValue.of(workspaceKey, FilterValue.text(workspace)),
                FilterKeyValue.of(reportKey, FilterValue.text(report))));
    }

    public static VisualizationFilter of(final TracingContext ctx, final PropertyValueMap configuration) {
        final Optional<String> filterOpt = configuration.get(FilterConfiguration.filterConf());
        // An absent setting and an empty string are handled alike, and neither is parsed.
        if (filterOpt.isEmpty() || filterOpt.get().isEmpty()) {
            return new VisualizationFilter(Filter.always());
        }

        final String filterValue = filterOpt.get();
        try {
            // The parser is built with both keys, matching the two key-value pairs that
            // matches(...) supplies.
            final Filter filter = FilterParser.of(workspaceKey, reportKey).compile(filterValue);
            return new VisualizationFilter(filter);
        } catch (final IllegalArgumentException e) {
            // The parse error is logged with the tracing context and the raw filter text. It is
            // then rethrown as a ConnectorConfigurationException against
            // FilterConfiguration.filterConf(), the same setting that was read above.
            throw log.entry("powerbi_visualization_filter_parse_failure")
                    .context(ctx)
                    .with("filter", filterValue)
                    .exception(e, (m, ex) -> new ConnectorConfigurationException(FilterConfiguration.filterConf(), m, ex));
        }
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", VisualizationFilter.class.getSimpleName() + "[", "]")
                .add("filter=" + filter)
                .toString();
    }
}
