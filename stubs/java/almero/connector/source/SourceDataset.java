// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

import java.util.List;

/**
 * A dataset: an item with fields.
 */
public class SourceDataset extends SourceItem {

    private final List<SourceField> fields;

    public SourceDataset(Builder<SourceDataset> builder) {
        super(builder);
        this.fields = builder.fields;
    }

    public List<SourceField> fields() {
        return fields;
    }

    @Override
    public String toString() {
        return describe().add("fields=" + fields).toString();
    }
}
