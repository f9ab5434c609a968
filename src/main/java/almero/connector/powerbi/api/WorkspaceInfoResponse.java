/*
 * Holds the workspaces returned by a Power BI workspace-info call and answers lookups across all
 * of them. Workspaces come either from the no-argument constructor, which leaves an empty list, or
 * from the Builder. Reports and datasets are flattened into streams in workspace order, and the id
 * lookups take the first match from those streams. Callers only ever get a read-only view of the
 * list.
 */
package almero.connector.powerbi.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import almero.connector.commons.util.StringUtil;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class WorkspaceInfoResponse {
    // Starts as an empty list so a response built without the builder has no workspaces rather
    // than a null list.
    private List<WorkspaceInfo> workspaces = new ArrayList<>();

    public WorkspaceInfoResponse() {
    }

    public WorkspaceInfoResponse(Builder builder) {
        // Takes the builder's list as it is, which is the read-only view made in workspaces(...),
        // so later changes to the caller's original list still show through.
        this.workspaces = builder.workspaces;
    }

    public List<WorkspaceInfo> getWorkspaces() {
        // Wraps the list in a read-only view on every call, so callers cannot add or remove
        // workspaces.
        return Collections.unmodifiableList(workspaces);
    }

    // Streams every report of every workspace, one workspace after another; an empty response
    // gives an empty stream.
    public Stream<WorkspaceInfoReport> getReports() {
        return getWorkspaces().stream().flatMap(w -> w.getReports().stream());
    }

    public Stream<WorkspaceInfoDataset> getDatasets() {
        return getWorkspaces().stream().flatMap(w -> w.getDatasets().stream());
    }

    @Nullable
    public WorkspaceInfoDataset getDatasetById(final String datasetId) {
        // An empty id returns null straight away, without scanning any dataset.
        if (StringUtil.isEmpty(datasetId)) {
            return null;
        }
        // If the same id appears in two workspaces, the dataset from the earlier workspace wins;
        // no match gives null.
        return getDatasets().filter(f -> datasetId.equals(f.getId())).findFirst().orElse(null);
    }

    @Nullable
    public String getDatasetNameById(final String datasetId) {
        // Unlike getDatasetById, the id is not checked for emptiness first; the first dataset
        // whose id matches supplies the name, and no match gives null.
        return getDatasets()
            .filter(f -> datasetId.equals(f.getId()))
            .map(WorkspaceInfoDataset::getName)
            .findFirst()
            .orElse(null)
            ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkspaceInfoResponse that = (WorkspaceInfoResponse) o;
        // Two responses are equal when their workspace lists hold equal elements in the same
        // order.
        return Objects.equals(workspaces, that.workspaces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(workspaces);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", WorkspaceInfoResponse.class.getSimpleName() + "[", "]")
                .add("workspaces=" + workspaces)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<WorkspaceInfo> workspaces = new ArrayList<>();

        public Builder workspaces(final List<WorkspaceInfo> workspaceList) {
            // Stores a read-only view of the given list rather than a copy of it.
            this.workspaces = Collections.unmodifiableList(workspaceList);
            return this;
        }

        public WorkspaceInfoResponse build() {
            return new WorkspaceInfoResponse(this);
        }
    }
}
