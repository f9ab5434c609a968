// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.db;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ConnectionStrings {

    private ConnectionStrings() {
    }

    /**
     * Reads a connection string {@code key=value;key=value}: keys lower-cased, keys and values trimmed.
     */
    public static Map<String, String> parseMap(String connectionString) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String part : connectionString.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                values.put(part.substring(0, equals).trim().toLowerCase(Locale.ROOT), part.substring(equals + 1).trim());
            }
        }
        return values;
    }
}
