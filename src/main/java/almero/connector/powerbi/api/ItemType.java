package almero.connector.powerbi.api;

/**
 * Kinds of Power BI items named in the connector's paths.
 */
public enum ItemType {
    report("Report"),
    dataset("Dataset");

    private final String label;

    ItemType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
