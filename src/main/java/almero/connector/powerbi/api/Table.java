package almero.connector.powerbi.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of a dataset, with its columns, measures and source expressions.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Table {
    private String name;
    private String description;
    private List<Column> columns = new ArrayList<>();
    private List<Measure> measures = new ArrayList<>();
    private List<Source> source;

    public Table() {
        // Empty constructor used by Jackson
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Measure> getMeasures() {
        return measures;
    }

    public List<Source> getSource() {
        return source;
    }
}
