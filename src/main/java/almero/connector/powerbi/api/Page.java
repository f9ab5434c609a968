/*
 * Data holder for the display name of one report page, built by Jackson and read through its
 * single getter.
 */
package almero.connector.powerbi.api;

import java.util.StringJoiner;

/**
 * Page of a report.
 */
public class Page {
    private String displayName;

    public Page() {
        // Empty constructor used by Jackson
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Page.class.getSimpleName() + "[", "]")
                .add("displayName='" + displayName + "'")
                .toString();
    }
}
