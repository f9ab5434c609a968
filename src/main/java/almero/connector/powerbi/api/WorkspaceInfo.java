package almero.connector.powerbi.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Workspace with its reports and datasets, as given by a workspace scan or the admin groups API.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class WorkspaceInfo {
    private String id;
    private String name;
    private List<WorkspaceInfoReport> reports = new ArrayList<>();
    private List<WorkspaceInfoDataset> datasets = new ArrayList<>();

    public WorkspaceInfo() {
        // Empty constructor used by Jackson
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<WorkspaceInfoReport> getReports() {
        return reports;
    }

    public List<WorkspaceInfoDataset> getDatasets() {
        return datasets;
    }
}
