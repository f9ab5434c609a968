// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.util;

import java.util.Arrays;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean nonEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * @return true when none of the values is null or empty
     */
    public static boolean noneEmpty(String... values) {
        return Arrays.stream(values).allMatch(StringUtil::nonEmpty);
    }

    /**
     * @return the value, or the default when the value is null or empty
     */
    public static String defaultTo(String value, String defaultValue) {
        return nonEmpty(value) ? value : defaultValue;
    }
}
