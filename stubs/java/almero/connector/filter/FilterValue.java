// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

public record FilterValue(String text) {

    public static FilterValue text(String text) {
        return new FilterValue(text);
    }
}
