/*
 * Describes a scan as reported by the API: its id, creation time, status and any error detail.
 * Jackson fills it through the empty constructor and the JsonProperty names, or code builds it
 * with the Builder. The Builder has no error setting, so a built scan always has a null error.
 * equals, hashCode and toString use only id, createdDateTime and status, so two scans that differ
 * only in error compare equal.
 */
package almero.connector.powerbi.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.StringJoiner;

public class Scan {
  private String id;

  /**
   * Kept as the raw string with no date parsing, and it has no getter.
   */
  @JsonProperty(value = "createdDateTime")
  private String createdDateTime;

  @JsonProperty(value = "status")
  private String status;

  @JsonProperty(value = "error")
  private PowerBiApiErrorResponseDetail error;

  public String getId() {
    return id;
  }

  public String getStatus() {
    return status;
  }

  public PowerBiApiErrorResponseDetail getError() {
    return error;
  }

  public Scan() {
    // Empty constructor used by Jackson
  }

  public Scan(Builder builder) {
    this.id = builder.id;
    this.createdDateTime = builder.createdDateTime;
    this.status = builder.status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Scan scan = (Scan) o;
    return Objects.equals(id, scan.id)
        && Objects.equals(createdDateTime, scan.createdDateTime)
        && Objects.equals(status, scan.status);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, createdDateTime, status);
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Scan.class.getSimpleName() + "[", "]")
        .add("id='" + id + "'")
        .add("createdDateTime=" + createdDateTime)
        .add("status='" + status + "'")
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private String id;
    private String createdDateTime;
    private String status;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder createdDateTime(String createdDateTime) {
      this.createdDateTime = createdDateTime;
      return this;
    }

    public Builder status(String status) {
      this.status = status;
      return this;
    }

    public Scan build() {
      return new Scan(this);
    }
  }
}
