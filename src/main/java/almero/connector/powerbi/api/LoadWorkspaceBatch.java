/*
 * Wraps a list of workspace ids as one batch. Only code in the same package can create it or read
 * the list. The list reference is stored as given, so later changes to the caller's list show
 * through the batch.
 */
package almero.connector.powerbi.api;

import java.util.List;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;

public final class LoadWorkspaceBatch {
  @NotNull private final List<String> workspaceIds;

  LoadWorkspaceBatch(@NotNull List<String> workspaceIds) {
    this.workspaceIds = workspaceIds;
  }

  List<String> workspaceIds() {
    return workspaceIds;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", LoadWorkspaceBatch.class.getSimpleName() + "[", "]")
        .add("workspaceIds=" + workspaceIds)
        .toString();
  }

}
