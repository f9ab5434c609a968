// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

public record FilterKeyValue(FilterKey key, FilterValue value) {

    public static FilterKeyValue of(FilterKey key, FilterValue value) {
        return new FilterKeyValue(key, value);
    }
}
