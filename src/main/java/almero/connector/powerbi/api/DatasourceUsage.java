/*
 * Holds a single datasource instance identifier, filled either by Jackson through the empty
 * constructor or by the fluent Builder, whose build() copies the builder's value into a new
 * instance. Equality, hash code and string form all rest on that one field, so two usages with the
 * same identifier compare equal, and so do two whose identifier is null.
 */
package almero.connector.powerbi.api;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Representation of PowerBi data object.
 */
public class DatasourceUsage {
  private String datasourceInstanceId;

  public DatasourceUsage() {
    // Empty constructor used by Jackson
  }

  /**
   * The value is read once at build time, so later calls on the same builder do not change an
   * instance already built.
   */
  private DatasourceUsage(Builder builder) {
    this.datasourceInstanceId = builder.datasourceInstanceId;
  }

  public String getDatasourceInstanceId() {
    return datasourceInstanceId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DatasourceUsage that = (DatasourceUsage) o;
    return Objects.equals(datasourceInstanceId, that.datasourceInstanceId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(datasourceInstanceId);
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", DatasourceUsage.class.getSimpleName() + "[", "]")
        .add("datasourceInstanceId='" + datasourceInstanceId + "'")
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String datasourceInstanceId;

    public Builder datasourceInstanceId(String datasourceInstanceId) {
      this.datasourceInstanceId = datasourceInstanceId;
      return this;
    }

    public DatasourceUsage build() {
      return new DatasourceUsage(this);
    }
  }
}
