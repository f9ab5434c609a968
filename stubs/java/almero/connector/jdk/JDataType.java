// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.jdk;

/**
 * Data types of the catalog's fields.
 */
public enum JDataType {
    Binary, Byte, Short, Integer, Long, Float, Double, String, Unknown
}
