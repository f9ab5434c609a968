// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

/**
 * A compiled filter; see {@link FilterParser} for its language.
 */
@FunctionalInterface
public interface Filter {

    boolean matches(FilterItem item);

    static Filter always() {
        return item -> true;
    }
}
