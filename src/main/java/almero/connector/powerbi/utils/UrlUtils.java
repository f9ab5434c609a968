/*
 * Builds Power BI web-portal links for workspaces, reports, semantic models (datasets) and app
 * reports, each as a LabeledUrl that pairs the URI with a display name. Every method fills a fixed
 * app.powerbi.com template through String.format and parses the result with URI.create. On any
 * exception it logs an error entry with the ids and names involved and returns null instead of
 * throwing, so callers must handle a missing link.
 */
package almero.connector.powerbi.utils;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.jdk.LabeledUrl;
import almero.connector.powerbi.api.Application;
import almero.connector.powerbi.api.WorkspaceInfo;
import almero.connector.powerbi.api.WorkspaceInfoDataset;
import almero.connector.powerbi.api.WorkspaceInfoReport;

public class UrlUtils {

    private static final SimpleLogger log = SimpleLogger.of(UrlUtils.class);

    /**
     * Each %s is filled in argument order by String.format, and a null id becomes the text null
     * rather than failing; for example, workspace id w1 yields a path ending in /groups/w1/list.
     */
    private static final String WORKSPACE_URL_FORMAT = "https://app.powerbi.com/groups/%s/list";
    private static final String REPORT_URL_FORMAT =
            "https://app.powerbi.com/groups/%s/reports/%s";
    private static final String SEMANTIC_MODEL_URL_FORMAT =
            "https://app.powerbi.com/groups/%s/datasets/%s/details";
    /**
     * Unlike the other templates, the group segment is the fixed value me, and the two
     * placeholders take an app id and a report id.
     */
    private static final String APPLICATION_URL_FORMAT =
            "https://app.powerbi.com/groups/me/apps/%s/reports/%s";

    @Nullable
    @SuppressWarnings("java:S112")
    public static LabeledUrl workspaceUrl(
            final @NotNull TracingContext ctx, final @NotNull WorkspaceInfo workspace) {

        // URI.create throws IllegalArgumentException when the formatted text is not a valid URI,
        // for instance an id containing a space; the broad catch turns that into a logged error
        // and a null result.
        try {
            return new LabeledUrl(
                    URI.create(String.format(WORKSPACE_URL_FORMAT, workspace.getId())),
                    workspace.getName());
        } catch (final Exception e) {
            log.entry("powerbi_build_workspace_url_failure")
                    .context(ctx)
                    .with("workspace_id", workspace.getId())
                    .with("workspace_name", workspace.getName())
                    .error();
            return null;
        }
    }

    @Nullable
    @SuppressWarnings("java:S112")
    public static LabeledUrl semanticModelUrl(
            final @NotNull TracingContext ctx,
            final @NotNull WorkspaceInfo workspace,
            final @NotNull WorkspaceInfoDataset dataset) {
        try {
            // The workspace id fills the first placeholder and the dataset id the second; the link
            // label is the dataset's name, not the workspace's.
            return new LabeledUrl(
                    URI.create(
                            String.format(
                                    SEMANTIC_MODEL_URL_FORMAT, workspace.getId(), dataset.getId())),
                    dataset.getName());
        } catch (final Exception e) {
            log.entry("powerbi_build_semantic_model_url_failure")
                    .context(ctx)
                    .with("workspace_id", workspace.getId())
                    .with("dataset_id", dataset.getId())
                    .with("dataset_name", dataset.getName())
                    .error();

            return null;
        }
    }

    @Nullable
    @SuppressWarnings("java:S112")
    public static LabeledUrl reportUrl(
            final @NotNull TracingContext ctx,
            final @NotNull WorkspaceInfo workspace,
            final @NotNull WorkspaceInfoReport report) {
        try {
            // The workspace id comes first and the report id second, matching the placeholder
            // order in REPORT_URL_FORMAT; the label is the report's name.
            return new LabeledUrl(
                    URI.create(
                            String.format(REPORT_URL_FORMAT, workspace.getId(), report.getId())),
                    report.getName());
        } catch (final Exception e) {
            log.entry("powerbi_build_report_url_failure")
                    .context(ctx)
                    .with("workspace_id", workspace.getId())
                    .with("report_id", report.getId())
                    .with("report_name", report.getName())
                    .error();
            return null;
        }
    }

    @Nullable
    @SuppressWarnings("java:S112")
    public static LabeledUrl applicationUrl(
            final @NotNull TracingContext ctx,
            final @NotNull WorkspaceInfoReport applicationReport,
            final @NotNull Application application) {
        try {
            // The URL is built only from the report's app id and original report object id, while
            // the label comes from the Application's name.
            return new LabeledUrl(
                    URI.create(
                            String.format(
                                    APPLICATION_URL_FORMAT,
                                    applicationReport.getAppId(),
                                    applicationReport.getOriginalReportObjectId())),
                    application.getName());
        } catch (final Exception e) {
            log.entry("powerbi_build_application_url_failure")
                    .context(ctx)
                    .with("application_id", applicationReport.getAppId())
                    .with("report_id", applicationReport.getOriginalReportObjectId())
                    .with("application_name", application.getName())
                    .error();
            return null;
        }
    }
}
