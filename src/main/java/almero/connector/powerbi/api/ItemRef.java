/*
 * Identifies a Power BI item by workspace id, item type and item id, and converts it to and from a
 * ZeePath. The first path segment packs these three values as "workspace.type.id". Dataset items
 * carry a second segment naming the report, while every other type has exactly one segment. parse
 * checks this shape and throws a logged InvalidZeePathException on any mismatch. toZeePath
 * rebuilds the same layout, and toSourcePath pairs that path with a readable
 * "workspaceName/report" label.
 */
package almero.connector.powerbi.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.zeepath.InvalidZeePathException;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

public class ItemRef {

  private static final SimpleLogger log = SimpleLogger.of(ItemRef.class);

  @NotNull
  private final String workspaceId;
  @NotNull
  private final ItemType type;
  @NotNull
  private final String id;
  @Nullable
  private final String workspaceName;
  @Nullable
  private final String report;

  /**
   * workspaceId, id and type are required and fail at once with NullPointerException if missing;
   * workspaceName and report may stay null.
   */
  public ItemRef(Builder builder) {
    this.workspaceId = Objects.requireNonNull(builder.workspaceId);
    this.id = Objects.requireNonNull(builder.id);
    this.type = Objects.requireNonNull(builder.type);
    this.workspaceName = builder.workspaceName;
    this.report = builder.report;
  }

  public static ItemRef parse(TracingContext ctx, ZeePath zeepath) {
    List<String> segments = ZeePaths.segments(zeepath);
    if (segments.size() < 1) {
      throw log.entry("powerbi_zeepath_should_have_at_least_one_segment")
          .context(ctx)
          .with("zeepath", zeepath)
          .exception(InvalidZeePathException::new);
    }
    // The segment is split on literal dots, so "ws1.dataset.ds9" gives ["ws1", "dataset", "ds9"].
    // An id containing a dot yields more than three elements and is rejected. Trailing empty parts
    // are dropped, so "ws1.dataset." yields two elements and is rejected too.
    String[] elements = segments.get(0).split("\\.");
    if (elements.length != 3) {
      throw log.entry("powerbi_zeepath_unexpected_first_segment")
          .context(ctx)
          .with("zeepath", zeepath)
          .exception(InvalidZeePathException::new);
    }
    ItemType itemType;
    try {
      // valueOf is case-sensitive, so the middle element must spell an ItemType constant exactly.
      itemType = ItemType.valueOf(elements[1]);
    } catch (IllegalArgumentException e) {
      throw log.entry("powerbi_zeepath_unknown_itemtype")
          .context(ctx)
          .with("type", elements[1])
          .with("zeepath", zeepath)
          .exception(e, InvalidZeePathException::new);
    }
    String report;
    // For a dataset, e.g. ["ws1.dataset.ds9", "Sales"], the second segment becomes the report. For
    // any type, a segment count other than the expected one throws.
    if (itemType == ItemType.dataset) {
      checkSegments(ctx, zeepath, itemType, segments, 2);
      report = segments.get(1);
    } else {
      checkSegments(ctx, zeepath, itemType, segments, 1);
      report = null;
    }
    // parse never sets workspaceName, so a parsed ref has a null name and is not equal to an
    // otherwise identical ref built with a name.
    return builder()
        .workspaceId(elements[0])
        .type(itemType)
        .id(elements[2])
        .report(report)
        .build();
  }

  private static void checkSegments(
      TracingContext ctx, ZeePath zeepath, ItemType type, List<String> segments, int expectedLength) {
    if (segments.size() != expectedLength) {
      throw log.entry("powerbi_zeepath_unexpected_zeepath_length")
          .context(ctx)
          .with("item_type", type)
          .with("zeepath", zeepath)
          .with("expected_length", expectedLength)
          .with("actual_length", segments.size())
          .exception(InvalidZeePathException::new);
    }
  }

  @NotNull
  public String getWorkspaceId() {
    return workspaceId;
  }

  @NotNull
  public String getId() {
    return id;
  }

  @NotNull
  public ItemType getType() {
    return type;
  }

  public ZeePath toZeePath() {
    List<String> segments = new ArrayList<>();
    // type.name() gives the same text that valueOf accepts in parse, so parsing this path restores
    // workspaceId, type, id and report.
    segments.add(String.join(".", workspaceId, type.name(), id));
    // The report is written only for datasets, so a report set on any other type does not appear
    // in the path.
    if (type == ItemType.dataset) {
      segments.add(report);
    }
    return ZeePaths.zeePath(segments);
  }

  public SourcePath toSourcePath() {
    // String.format renders a null field as "null", e.g. a parsed dataset ref with report "Sales"
    // gets the label "null/Sales".
    return SourcePath.apply(toZeePath(), String.format("%s/%s", workspaceName, report));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ItemRef itemRef = (ItemRef) o;
    // workspaceId and id are non-null by construction, so plain equals is used for them, while the
    // nullable fields go through Objects.equals.
    return workspaceId.equals(itemRef.workspaceId) && type == itemRef.type && id.equals(
        itemRef.id) && Objects.equals(workspaceName, itemRef.workspaceName) && Objects.equals(
        report, itemRef.report);
  }

  @Override
  public int hashCode() {
    return Objects.hash(workspaceId, type, id, workspaceName, report);
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", ItemRef.class.getSimpleName() + "[", "]")
        .add("workspaceId='" + workspaceId + "'")
        .add("type=" + type)
        .add("id='" + id + "'")
        .add("workspaceName='" + workspaceName + "'")
        .add("report='" + report + "'")
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fields stay unchecked until build(), where the ItemRef constructor enforces the required ones.
   */
  public static class Builder {

    private String workspaceId;
    private ItemType type;
    private String id;
    private String workspaceName;
    private String report;

    public Builder workspaceId(String workspaceId) {
      this.workspaceId = workspaceId;
      return this;
    }

    public Builder workspaceName(String workspaceName) {
      this.workspaceName = workspaceName;
      return this;
    }

    public Builder report(String report) {
      this.report = report;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder type(ItemType type) {
      this.type = type;
      return this;
    }

    public ItemRef build() {
      return new ItemRef(this);
    }

  }

}
