/*
 * Holds one report's descriptive fields as plain strings, plus its user list and optional
 * endorsement details. There are no setters, so values arrive only through the Builder, or stay
 * null when the no-argument constructor is used. A caller chains Builder setters in any order, and
 * build() passes the builder to the constructor, which copies each field once. Equality, hash code
 * and string form all cover the same fourteen fields, so two reports match only when every field
 * matches.
 */
package almero.connector.powerbi.api;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class WorkspaceInfoReport {
    private String id;
    private String name;
    private String description;
    private String datasetId;

    private String datasetWorkspaceId;
    private String reportType;
    private String createdDateTime;
    // Timestamps are kept as text, so they are compared and hashed as strings: the same instant
    // written in two different formats makes two reports unequal.
    private String modifiedDateTime;
    private String createdBy;
    private String modifiedBy;
    private String appId;
    private String originalReportObjectId;
    private List<User> users;

    // This is the only field marked nullable, so callers of getEndorsementDetails must expect null
    // when the builder never set it.
    @Nullable
    private EndorsementDetails endorsementDetails;

    // Leaves every field null, including users and endorsementDetails.
    public WorkspaceInfoReport() {
    }

    // Copies each builder field by reference, so the users list here is the same object the
    // builder received. Later changes to that list show up in this report and shift its equals and
    // hashCode results. Two reports built from one builder share that list.
    public WorkspaceInfoReport(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.description = builder.description;
        this.datasetId = builder.datasetId;
        this.datasetWorkspaceId = builder.datasetWorkspaceId;
        this.reportType = builder.reportType;
        this.createdDateTime = builder.createdDateTime;
        this.modifiedDateTime = builder.modifiedDateTime;
        this.createdBy = builder.createdBy;
        this.modifiedBy = builder.modifiedBy;
        this.appId = builder.appId;
        this.originalReportObjectId = builder.originalReportObjectId;
        this.users = builder.users;
        this.endorsementDetails = builder.endorsementDetails;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getDatasetWorkspaceId() {
        return datasetWorkspaceId;
    }

    public String getReportType() {
        return reportType;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public String getModifiedDateTime() {
        return modifiedDateTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public String getAppId() {
        return appId;
    }

    public String getOriginalReportObjectId() {
        return originalReportObjectId;
    }

    // Returns the stored list itself rather than a copy, so changes made through it alter this
    // report.
    public List<User> getUsers() {
        return users;
    }

    @Nullable
    public EndorsementDetails getEndorsementDetails() {
        return endorsementDetails;
    }

    @Override
    public String toString() {
        // Null fields render inside the quotes as text: a report with only id "r1" set prints
        // WorkspaceInfoReport[id='r1', name='null', ...]. The users and endorsementDetails entries
        // are unquoted and rely on their own toString.
        return new StringJoiner(", ", WorkspaceInfoReport.class.getSimpleName() + "[", "]")
            .add("id='" + id + "'")
            .add("name='" + name + "'")
            .add("description='" + description + "'")
            .add("datasetId='" + datasetId + "'")
            .add("datasetWorkspaceId='" + datasetWorkspaceId + "'")
            .add("reportType='" + reportType + "'")
            .add("createdDateTime='" + createdDateTime + "'")
            .add("modifiedDateTime='" + modifiedDateTime + "'")
            .add("createdBy='" + createdBy + "'")
            .add("modifiedBy='" + modifiedBy + "'")
            .add("appId='" + appId + "'")
            .add("originalReportObjectId='" + originalReportObjectId + "'")
            .add("users=" + users)
            .add("endorsementDetails=" + endorsementDetails)
            .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain WorkspaceInfoReport, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        WorkspaceInfoReport that = (WorkspaceInfoReport) o;
        // Objects.equals treats two nulls as equal, so two reports built from untouched builders
        // are equal.
        return Objects.equals(id, that.id) &&
            Objects.equals(name, that.name) &&
            Objects.equals(description, that.description) &&
            Objects.equals(datasetId, that.datasetId) &&
            Objects.equals(datasetWorkspaceId, that.datasetWorkspaceId) &&
            Objects.equals(reportType, that.reportType) &&
            Objects.equals(createdDateTime, that.createdDateTime) &&
            Objects.equals(modifiedDateTime, that.modifiedDateTime) &&
            Objects.equals(createdBy, that.createdBy) &&
            Objects.equals(modifiedBy, that.modifiedBy) &&
            Objects.equals(appId, that.appId) &&
            Objects.equals(originalReportObjectId, that.originalReportObjectId) &&
            Objects.equals(users, that.users) &&
            Objects.equals(endorsementDetails, that.endorsementDetails);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fourteen fields that equals compares, so equal reports always share a
        // hash code; adding a field to one method requires adding it to the other.
        return Objects.hash(id, name, description, datasetId, datasetWorkspaceId, reportType, createdDateTime, modifiedDateTime, createdBy, modifiedBy, appId, originalReportObjectId, users, endorsementDetails);
    }

    // Returns a fresh builder with every field null; any field left unset stays null in the built
    // report.
    public static Builder builder() {
        return new Builder();
    }

    // Each setter overwrites silently, so calling the same setter twice keeps the last value.
    public static class Builder {
        private String id;
        private String name;
        private String description;
        private String createdDateTime;
        private String modifiedDateTime;
        private String createdBy;
        private String modifiedBy;
        private String datasetId;

        private String datasetWorkspaceId;
        private String reportType;
        private String appId;
        private String originalReportObjectId;
        private List<User> users;
        private EndorsementDetails endorsementDetails;

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        public Builder createdDateTime(final String createdDateTime) {
            this.createdDateTime = createdDateTime;
            return this;
        }

        public Builder modifiedDateTime(final String modifiedDateTime) {
            this.modifiedDateTime = modifiedDateTime;
            return this;
        }

        public Builder createdBy(final String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public Builder modifiedBy(final String modifiedBy) {
            this.modifiedBy = modifiedBy;
            return this;
        }

        public Builder datasetId(final String datasetId) {
            this.datasetId = datasetId;
            return this;
        }

        public Builder datasetWorkspaceId(final String datasetWorkspaceId) {
            this.datasetWorkspaceId = datasetWorkspaceId;
            return this;
        }

        public Builder reportType(final String reportType) {
            this.reportType = reportType;
            return this;
        }

        /**
         * Stores the given list as is, without copying or wrapping it, unlike Workspaces.Builder,
         * which wraps its list in an unmodifiable view.
         */
        public Builder users(final List<User> users) {
            this.users = users;
            return this;
        }

        public Builder endorsementDetails(final EndorsementDetails endorsementDetails) {
            this.endorsementDetails = endorsementDetails;
            return this;
        }

        public Builder appId(final String appId) {
            this.appId = appId;
            return this;
        }

        public Builder originalReportObjectId(final String originalReportObjectId) {
            this.originalReportObjectId = originalReportObjectId;
            return this;
        }

        /**
         * May be called repeatedly; each call makes a new report from the builder's current
         * values.
         */
        public WorkspaceInfoReport build() {
            return new WorkspaceInfoReport(this);
        }
    }
}
