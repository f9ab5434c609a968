// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Path of an item in its source: a list of segments, written escaped as {@code a/b/c} where a segment's own
 * {@code /} and {@code \} are preceded by {@code \}.
 */
public record ZeePath(List<String> segments) {

    public ZeePath {
        segments = List.copyOf(segments);
    }

    public String escapedValue() {
        return segments.stream()
                .map(segment -> segment.replace("\\", "\\\\").replace("/", "\\/"))
                .collect(Collectors.joining("/"));
    }

    @Override
    public String toString() {
        return escapedValue();
    }
}
