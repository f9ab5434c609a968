// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * What a filter is asked about: a value for each key.
 */
public final class FilterItem {

    private final Map<FilterKey, String> values = new HashMap<>();

    private FilterItem() {
    }

    public static FilterItem of(FilterKeyValue... keyValues) {
        FilterItem item = new FilterItem();
        for (FilterKeyValue keyValue : keyValues) {
            item.values.put(keyValue.key(), keyValue.value().text());
        }
        return item;
    }

    String text(FilterKey key) {
        return values.get(key);
    }
}
