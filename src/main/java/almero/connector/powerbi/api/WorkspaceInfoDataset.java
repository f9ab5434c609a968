package almero.connector.powerbi.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Dataset (semantic model) of a scanned workspace; its parameters come as the dataset's expressions.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class WorkspaceInfoDataset {
    private String id;
    private String name;
    private List<Table> tables = new ArrayList<>();

    @JsonProperty(value = "expressions")
    private List<Parameter> parameters;

    public WorkspaceInfoDataset() {
        // Empty constructor used by Jackson
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Table> getTables() {
        return tables;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }
}
