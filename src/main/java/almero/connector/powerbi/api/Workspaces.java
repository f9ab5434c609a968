/*
 * Wraps a list of workspace strings that Jackson maps to and from the JSON key "workspaces", with
 * a Builder that stores the list as an unmodifiable view. Equality, hash code and string form
 * depend only on that list.
 */
package almero.connector.powerbi.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class Workspaces {
    // The JsonProperty name lets the JSON key be workspaces while the Java field is workspaceList.
    @JsonProperty(value = "workspaces")
    private List<String> workspaceList;

    public Workspaces() {
    }

    public Workspaces(Builder builder) {
        this.workspaceList = builder.workspaceList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Workspaces that = (Workspaces) o;
        return Objects.equals(workspaceList, that.workspaceList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(workspaceList);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Workspaces.class.getSimpleName() + "[", "]")
                .add("workspaceList=" + workspaceList)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> workspaceList;

        public Builder workspaceList(final List<String> workspaceList) {
            // Collections.unmodifiableList throws NullPointerException on a null argument. Its
            // view still reflects later changes to the caller's original list.
            this.workspaceList = Collections.unmodifiableList(workspaceList);
            return this;
        }

        public Workspaces build() {
            return new Workspaces(this);
        }
    }
}
