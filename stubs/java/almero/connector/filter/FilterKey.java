// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

public record FilterKey(String name) {

    public static FilterKey of(String name) {
        return new FilterKey(name);
    }
}
