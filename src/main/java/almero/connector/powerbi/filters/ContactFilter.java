/*
 * Builds a contact-role filter from the connector configuration and tests role strings against it.
 * When the role-filter setting is missing or empty, a Filter.always() filter is used and nothing
 * is parsed. Otherwise the text is compiled with "role" as the only key. A parse error is logged
 * and turned into a configuration exception that names that setting.
 */
package almero.connector.powerbi.filters;

import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterItem;
import almero.connector.filter.FilterKey;
import almero.connector.filter.FilterKeyValue;
import almero.connector.filter.FilterParser;
import almero.connector.filter.FilterValue;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.powerbi.PowerBiConfiguration;

/**
 * Wraps a {@link Filter} to filter PowerBi contacts.
 */
public class ContactFilter {

    private static final SimpleLogger log = SimpleLogger.of(ContactFilter.class);
    /**
     * The only key that role-filter expressions may use; matches(...) puts each tested value under
     * this key.
     */
    public static final FilterKey roleKey = FilterKey.of("role");

    private final Filter filter;

    public ContactFilter(Filter filter) {
        this.filter = Objects.requireNonNull(filter);
    }

    public boolean matches(final String value) {
        // Each call wraps the single role value in a one-entry item, so the filter sees just the
        // "role" key.
        return filter.matches(FilterItem.of(FilterKeyValue.of(roleKey, FilterValue.text(value))));
    }

    public static ContactFilter of(final TracingContext ctx, final PropertyValueMap configuration) {
        final Optional<String> filterString = configuration.get(PowerBiConfiguration.CONTACT_ROLE_FILTER);
        // Both an absent setting and an empty string skip parsing, so an empty expression never
        // reaches the parser.
        if (filterString.isEmpty() || filterString.get().isEmpty()) {
            return new ContactFilter(Filter.always());
        }

        final String filterValue = filterString.get();
        try {
            // The parser is built with roleKey alone, so an expression that uses any other key is
            // left to the parser to handle.
            final Filter filter = FilterParser.of(roleKey).compile(filterValue);
            return new ContactFilter(filter);
        } catch (final IllegalArgumentException e) {
            // The IllegalArgumentException from compiling is logged with the tracing context and
            // the raw filter text. It is then rethrown as a ConnectorConfigurationException tied
            // to CONTACT_ROLE_FILTER, so the error points at that setting.
            throw log.entry("powerbi_contact_filter_parse_failed")
                    .context(ctx)
                    .with("filter", filterValue)
                    .exception(e, (m, ex) -> new ConnectorConfigurationException(PowerBiConfiguration.CONTACT_ROLE_FILTER, m, ex));
        }
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ContactFilter.class.getSimpleName() + "[", "]")
                .add("filter=" + filter)
                .toString();
    }
}
