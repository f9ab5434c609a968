// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.zeepath;

import java.util.ArrayList;
import java.util.List;

import almero.connector.source.ZeePath;

public final class ZeePaths {

    private ZeePaths() {
    }

    public static ZeePath zeePath(List<String> segments) {
        return new ZeePath(segments);
    }

    public static List<String> segments(ZeePath path) {
        return path.segments();
    }

    /**
     * @return the escaped value of the path made of the segments
     */
    public static String nativePath(List<String> segments) {
        return zeePath(segments).escapedValue();
    }

    /**
     * Reads a path from its escaped value.
     */
    public static ZeePath parse(String escapedValue) {
        List<String> segments = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < escapedValue.length(); i++) {
            char c = escapedValue.charAt(i);
            if (c == '\\' && i + 1 < escapedValue.length()) {
                segment.append(escapedValue.charAt(++i));
            } else if (c == '/') {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        segments.add(segment.toString());
        return new ZeePath(segments);
    }
}
