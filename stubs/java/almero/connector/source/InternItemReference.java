// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

/**
 * Reference to an item of the catalog by its path, in lineage.
 */
public record InternItemReference(ZeePath path) {

    public static InternItemReference apply(ZeePath path) {
        return new InternItemReference(path);
    }
}
