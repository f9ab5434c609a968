// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

/**
 * An item found by the inventory: its path and the name shown for it.
 */
public record SourcePath(ZeePath path, String name) {

    public static SourcePath apply(ZeePath path, String name) {
        return new SourcePath(path, name);
    }
}
