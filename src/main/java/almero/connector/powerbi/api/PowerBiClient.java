/*
 * Wraps a RestClient to call Power BI admin and group endpoints under one path prefix, mapping
 * JSON responses to workspace, scan, application and page objects. Workspace metadata comes from
 * an asynchronous scan. Ids are split into batches of at most MAX_SCAN_LEN, and each batch starts
 * a scan. Its status is polled every three seconds until it leaves the running states, and the
 * result is fetched only once the status is Succeeded. Application, page and name lookups read the
 * value list of a generic response and log an error when it is null or empty. The wrapped client
 * is the only state and is closed with this object.
 */
package almero.connector.powerbi.api;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.HttpNotFoundException;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientException;
import almero.connector.commons.http.client.RestException;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

public class PowerBiClient implements Closeable {

  /**
   * Upper bound on workspace ids sent in one scan request; both batching paths split their input
   * at this size.
   */
  private static final int MAX_SCAN_LEN = 100;
  private static final String URL_PREFIX = "/v1.0/myorg";
  private static final String MODIFIED_WS_URL = URL_PREFIX + "/admin/workspaces/modified";
  private static final String START_SCAN_URL = URL_PREFIX + "/admin/workspaces/getInfo";
  /**
   * Ends with a slash so a scan id can be appended directly to form the status path.
   */
  private static final String SCAN_STATUS_URL = URL_PREFIX + "/admin/workspaces/scanStatus/";
  private static final String SCAN_RESULT_URL = URL_PREFIX + "/admin/workspaces/scanResult/";
  private static final String GET_APPLICATION_URL = URL_PREFIX + "/admin/apps";
  /**
   * Format template whose first placeholder takes the workspace id and second the report id,
   * filled by String.format in getReportPages.
   */
  private static final String GET_PAGES_URL = URL_PREFIX + "/groups/%s/reports/%s/pages";
  private static final String GET_WS_URL = URL_PREFIX + "/admin/groups";

  private static final SimpleLogger log = SimpleLogger.of(PowerBiClient.class);
  /**
   * Owned by this object: close() closes it, so it must not be shared with code that outlives this
   * client.
   */
  @NotNull private final RestClient client;

  public PowerBiClient(@NotNull RestClient client) {
    this.client = client;
  }

  @Override
  public void close() throws IOException {
    client.close();
  }

  public List<Workspace> getWorkspaces(@NotNull TracingContext ctx) {

    log.entry("powerbi_client_get_workspaces").context(ctx).debug();

    // Asks the modified-workspaces endpoint to leave out personal workspaces; the value is sent as
    // the string "True".
    var queryParams = Pair.listOf("excludePersonalWorkspaces", "True");

    // The anonymous TypeReference keeps the generic List<Workspace> type at runtime so the JSON
    // array maps to Workspace elements.
    return client.get(
        ctx,
        MODIFIED_WS_URL,
        queryParams,
        new TypeReference<List<Workspace>>() {});
  }

  public List<LoadWorkspaceBatch> prepareLoadWorkspaceInfoBatches(@NotNull TracingContext ctx, @NotNull List<String> workspaceIds) {
    log.entry("powerbi_client_prepare_load_workspace_info_batches")
        .context(ctx)
        .with("workspace_ids", workspaceIds)
        .debug();
    // Up to MAX_SCAN_LEN ids, including an empty list, yield a single batch wrapping the caller's
    // list itself.
    if (workspaceIds.size() <= MAX_SCAN_LEN) {
      return List.of(new LoadWorkspaceBatch(workspaceIds));
    }
    List<LoadWorkspaceBatch> workspaceList = new ArrayList<>();
    int n = workspaceIds.size();
    // Example: 250 ids give i = 0, 100, 200 and j = 100, 200, 250, so batches of 100, 100 and 50
    // ids.
    for (int i = 0; i < n; i += MAX_SCAN_LEN) {
      int j = Math.min(i + MAX_SCAN_LEN, n);
      // subList returns a view backed by workspaceIds, so the caller's list must not be
      // structurally changed while these batches are in use.
      final LoadWorkspaceBatch batch = new LoadWorkspaceBatch(workspaceIds.subList(i, j));
      workspaceList.add(batch);
      log.entry("powerbi_client_prepare_load_workspace_info_add_batch")
          .context(ctx)
          .with("range_min", i)
          .with("range_max", j)
          .with("batch", batch)
          .debug();
    }
    return workspaceList;
  }

  /**
   * Runs one scan to completion and returns its workspaces, blocking the calling thread while it
   * polls.
   */
  public List<WorkspaceInfo> loadWorkspaceInfoBatch(@NotNull TracingContext ctx, @NotNull LoadWorkspaceBatch batch) {
    log.entry("powerbi_client_load_workspace_info_batch")
        .context(ctx)
        .with("workspace_ids", batch.workspaceIds())
        .debug();
    Scan scan = startScan(ctx, batch.workspaceIds());
    try {
      // Polling continues while the status is Running or NotStarted in any letter case; any other
      // status, including null, ends the loop.
      while ("Running".equalsIgnoreCase(scan.getStatus())
          || "NotStarted".equalsIgnoreCase(scan.getStatus())) {
        // Fixed three-second pause between status calls; the loop has no attempt limit and runs as
        // long as the service reports a running state.
        Thread.sleep(3000);
        scan = getScanStatus(ctx, scan.getId());
      }
    } catch (InterruptedException e) {
      // Interruption while sleeping is rethrown as a RestClientException tagged with the scan id.
      throw log.entry("powerbi_client_load_workspace_info_batch_interrupted")
          .context(ctx)
          .with("scanId", scan.getId())
          .exception(e, RestClientException::new);
    }
    // Exact, case-sensitive match: any other final status, such as Failed or null, throws with the
    // scan's error message when one is present.
    if (!"Succeeded".equals(scan.getStatus())) {
      throw log.entry("powerbi_client_load_workspace_info_batch_failure")
          .context(ctx)
          .with("scan_id", scan.getId())
          .with("scan_status", scan.getStatus())
          .with("scan_error",
              scan.getError() != null ? scan.getError().getMessage() : null)
          .exception(RestClientException::new);
    }
    // The result endpoint is only called after a successful scan.
    WorkspaceInfoResponse response = getScanResult(ctx, scan.getId());
    return response.getWorkspaces();
  }

  /**
   * Loads the workspace info, scanning at most MAX_SCAN_LEN workspaces at a time.
   */
  @Deprecated
  public List<WorkspaceInfo> loadWorkspaceInfo(@NotNull TracingContext ctx, @NotNull List<String> workspaceIds) {
    log.entry("powerbi_client_load_workspace_info")
        .context(ctx)
        .with("workspace_ids", workspaceIds)
        .debug();

    // The argument is a List<String>, so this call resolves to the private overload rather than
    // the LoadWorkspaceBatch one.
    if (workspaceIds.size() <= MAX_SCAN_LEN) {
      return loadWorkspaceInfoBatch(ctx, workspaceIds);
    }

    List<WorkspaceInfo> workspaceList = new ArrayList<>();
    int n = workspaceIds.size();
    for (int i = 0; i < n; i += MAX_SCAN_LEN) {
      int j = Math.min(i + MAX_SCAN_LEN, n);
      log.entry("powerbi_client_scan_workspaces")
          .context(ctx)
          .with("range_min", i)
          .with("range_max", j)
          .debug();
      // Batch results are appended in batch order; if any batch throws, the results already
      // gathered are discarded with it.
      workspaceList.addAll(loadWorkspaceInfoBatch(ctx, workspaceIds.subList(i, j)));
    }
    return workspaceList;
  }

  /**
   * Same start-poll-check-fetch sequence as the public batch method, but it takes the raw id list;
   * loadWorkspaceInfo uses it.
   */
  private List<WorkspaceInfo> loadWorkspaceInfoBatch(@NotNull TracingContext ctx, @NotNull List<String> workspaceIds) {
    log.entry("powerbi_client_load_workspace_info_batch")
            .context(ctx)
            .with("workspace_ids", workspaceIds)
            .debug();
    Scan scan = startScan(ctx, workspaceIds);
    try {
      while ("Running".equalsIgnoreCase(scan.getStatus())
              || "NotStarted".equalsIgnoreCase(scan.getStatus())) {
        Thread.sleep(3000);
        scan = getScanStatus(ctx, scan.getId());
      }
    } catch (InterruptedException e) {
      throw log.entry("powerbi_client_load_workspace_info_batch_interrupted")
              .context(ctx)
              .with("scanId", scan.getId())
              .exception(e, RestClientException::new);
    }
    if (!"Succeeded".equals(scan.getStatus())) {
      throw log.entry("powerbi_client_load_workspace_info_batch_failure")
              .context(ctx)
              .with("scan_id", scan.getId())
              .with("scan_status", scan.getStatus())
              .with("scan_error",
                      scan.getError() != null ? scan.getError().getMessage() : null)
              .exception(RestClientException::new);
    }
    WorkspaceInfoResponse response = getScanResult(ctx, scan.getId());
    return response.getWorkspaces();
  }

  public Scan startScan(TracingContext ctx, List<String> workspaceIds) {

    log.entry("powerbi_client_start_scan").context(ctx).with("workspace_ids", workspaceIds).debug();

    // The ids travel in the request body wrapped in a Workspaces object, not as query parameters.
    Workspaces bodyRequest = Workspaces.builder().workspaceList(workspaceIds).build();

    return client.post(
        RestRequest.builder(Scan.class)
            .ctx(ctx)
            .path(START_SCAN_URL)
            .queryParams(
                Pair.listBuilder("lineage", "true")
                    .add("datasourceDetails", "true")
                    .add("datasetSchema", "true")
                    .add("datasetExpressions", "true")
                    .add("getArtifactUsers", "true")
                    .build())
            .build(),
        bodyRequest);
  }

  public Scan getScanStatus(TracingContext ctx, @NotNull String scanId) {

    log.entry("powerbi_client_get_scan_status_call").context(ctx).with("scan_id", scanId).debug();

    // Example: scan id "abc" gives the path /v1.0/myorg/admin/workspaces/scanStatus/abc.
    Scan scan = client.get(ctx, SCAN_STATUS_URL + scanId, Scan.class);

    // A null response becomes an HttpNotFoundException, so the polling loop never receives a null
    // scan.
    if (scan == null) {
      throw log.entry("powerbi_client_get_scan_status_not_found")
          .context(ctx)
          .with("scan_id", scanId)
          .exception(HttpNotFoundException::new);
    } else {
      log.entry("powerbi_client_get_scan_status_success")
          .context(ctx)
          .with("scan_id", scan.getId())
          .with("scan_status", scan.getStatus())
          .debug();
      return scan;
    }
  }

  public WorkspaceInfoResponse getScanResult(TracingContext ctx, @NotNull String scanId) {
    var resourcePath = SCAN_RESULT_URL + scanId;

    return client.get(
        ctx, resourcePath, new TypeReference<WorkspaceInfoResponse>() {}
    );
  }

  public List<Application> getApplications(TracingContext ctx) {

    log.entry("powerbi_client_get_applications").context(ctx).debug();

    // Only one request is made with $top set to 5000, so at most what that single response carries
    // is returned.
    List<Pair<String, String>> queryParams = Pair.listOf("$top", "5000");

    GenericResponse<Application> response =
        client.get(
            ctx,
            GET_APPLICATION_URL,
            queryParams,
            new TypeReference<GenericResponse<Application>>() {});

    List<Application> applications = new ArrayList<>();
    // A null response, a null value list and an empty list all give an empty result plus an error
    // log, so callers cannot tell "no applications" from a missing response.
    if (response != null
        && response.getValue() != null
        && !response.getValue().isEmpty()) {

      applications.addAll(response.getValue());
      log.entry("powerbi_client_get_applications_success")
          .context(ctx)
          .with("applications_size", applications.size())
          .debug();
    } else {
      log.entry("powerbi_client_get_applications_failure").context(ctx).with("response", response).error();
    }
    return applications;
  }

  public List<Page> getReportPages(TracingContext ctx, String workspaceId, String reportId) {
    try {
      log.entry("powerbi_client_get_report_pages")
          .context(ctx)
          .with("workspace_id", workspaceId)
          .with("report_id", reportId)
          .debug();

      // Example: workspace "w1" and report "r1" give /v1.0/myorg/groups/w1/reports/r1/pages.
      GenericResponse<Page> response =
          client.get(
              ctx,
              String.format(GET_PAGES_URL, workspaceId, reportId),
              new TypeReference<GenericResponse<Page>>() {});

      List<Page> pages = new ArrayList<>();
      if (response != null
          && response.getValue() != null
          && !response.getValue().isEmpty()) {

        pages.addAll(response.getValue());
        log.entry("powerbi_client_get_report_pages_success")
            .context(ctx)
            .with("workspace_id", workspaceId)
            .with("report_id", reportId)
            .with("applications_size", pages.size())
            .debug();
      } else {
        log.entry("powerbi_client_get_report_pages_failure")
            .context(ctx)
            .with("workspace_id", workspaceId)
            .with("report_id", reportId)
            .with("response", response)
            .error();
      }
      return pages;
    } catch (RestException restException) {
      log.entry("powerbi_client_get_report_pages_failure")
          .context(ctx)
          .with("workspace_id", workspaceId)
          .with("report_id", reportId)
          .body("If you need to retrieve report's pages, please add the service principal to the workspace users with \"Viewer\" permission.\nFor more information, refer to the plugin documentation.")
          .veryQuiet()
          .warn(restException);
      return List.of();
    }
  }

  /**
   * Returns null when the response is missing or holds no matching workspace.
   */
  @Nullable
  public WorkspaceInfo getWorkspaceByName(TracingContext ctx, String workspaceName) {

    log.entry("powerbi_client_get_workspace_by_name").context(ctx).with("workspace_name", workspaceName).debug();

    // OData string literals escape a single quote by doubling it
    String escapedName = workspaceName == null ? null : workspaceName.replace("'", "''");

    // Example: O'Neil becomes the filter (name eq 'O''Neil'), and a null name becomes (name eq
    // 'null'); $top 1 keeps only the first match and $expand adds its reports.
    GenericResponse<WorkspaceInfo> response = client.get(ctx, GET_WS_URL,
            Pair.listBuilder("$top", "1")
                    .add("$expand", "reports")
                    .add("$filter", String.format("(name eq '%s')", escapedName))
                    .build(),
            new TypeReference<GenericResponse<WorkspaceInfo>>() {
            }
    );

    WorkspaceInfo workspaceInfo = null;
    if (response != null
            && response.getValue() != null
            && !response.getValue().isEmpty()) {

      // With $top 1 at most one element is expected, and only the first is used.
      workspaceInfo = response.getValue().get(0);
    } else {
      log.entry("powerbi_client_get_workspace_by_name_failure").context(ctx).body(() -> JsonMapper.of().prettyPrint(response)).error();
    }
    return workspaceInfo;
  }
}
