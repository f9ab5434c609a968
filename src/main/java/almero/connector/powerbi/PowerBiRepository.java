/*
 * Keeps a lazily built local cache of PowerBI workspace and application metadata and answers
 * lookups from it. The cache is created on first access through ZeeCache.of, with loadCache as its
 * filler: it writes each workspace info and each application as JSON bytes keyed by id into two
 * tables. Reads deserialize from those tables. Report pages always go straight to the client, and
 * a name lookup falls back to the client on a cache miss. clearCaches only works before the first
 * cache access, because the reload flag is read when the cache is built.
 */
package almero.connector.powerbi;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.cache.CacheData;
import almero.connector.commons.cache.CacheEntry;
import almero.connector.commons.cache.CacheReload;
import almero.connector.commons.cache.ZeeCache;
import almero.connector.commons.cache.ZeeCacheConfig;
import almero.connector.commons.cache.ZeeCacheTable;
import almero.connector.commons.cache.ZeeCacheTableWriter;
import almero.connector.commons.cache.ZeeCacheWriter;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Lazy;
import almero.connector.powerbi.api.Application;
import almero.connector.powerbi.api.LoadWorkspaceBatch;
import almero.connector.powerbi.api.Page;
import almero.connector.powerbi.api.PowerBiClient;
import almero.connector.powerbi.api.Workspace;
import almero.connector.powerbi.api.WorkspaceInfo;

public class PowerBiRepository implements Closeable {

    private static final SimpleLogger log = SimpleLogger.of(PowerBiRepository.class);

    public static final String WORKSPACE_TABLE = "workspace";
    public static final String APPLICATION_TABLE = "application";
    private static final int APPLICATION_VERSION = 6;

    private final PowerBiClient client;
    /**
     * Not final because clearCaches replaces it; it starts as no-reload.
     */
    private CacheReload shouldReload;
    private final Lazy<ZeeCache> cache;

    public PowerBiRepository(ZeeCacheConfig cacheConfig, PowerBiClient client) {
        this.shouldReload = CacheReload.noReload();
        this.client = client;
        // The supplier reads the shouldReload field when Lazy first evaluates it, not at
        // construction, so a clearCaches call made in between still takes effect.
        this.cache = Lazy.of(() -> ZeeCache.of(
            APPLICATION_VERSION,
            cacheConfig,
            shouldReload,
            this::loadCache)
        );
    }

    @Override
    public void close() {
        // A client close failure is logged and not rethrown, so the cache below still gets closed.
        try {
            client.close();
        } catch (IOException e) {
            log.entry("powerbi_repository_close_failure").error(e);
        }
        // The cache is closed only when isValid reports true, so close does not force a build just
        // to shut it down.
        if (cache.isValid()) {
            cache.get().close();
        }
    }

    public void clearCaches(String cause) {
        // Once the cache exists, the reload flag can no longer affect it, so a late call is
        // rejected rather than silently ignored.
        if (cache.isInitialized()) {
            throw new IllegalStateException("Should be called before the cache is created");
        }
        shouldReload = CacheReload.reload(cause);
    }

    private void loadCache(ZeeCacheWriter writer) {

        // Captured once and reused for every client call and log entry in this load.
        final TracingContext ctx = TracingContext.get();

        log.entry("load_cache_workspace_start").context(ctx).info();

        final ZeeCacheTableWriter workspaceTable = writer.table(WORKSPACE_TABLE);

        final List<Workspace> workspaceList = client.getWorkspaces(ctx);

        final List<String> workspaceIdList = workspaceList.stream()
            .map(Workspace::getId)
            .collect(Collectors.toList());
        // All workspace ids go to the client in one list, and the client decides how to split
        // them. Each batch is then fetched separately, and every returned info is stored under its
        // own id.
        final List<LoadWorkspaceBatch> batches = client.prepareLoadWorkspaceInfoBatches(ctx, workspaceIdList);

        for (LoadWorkspaceBatch batch: batches) {
            final List<WorkspaceInfo> workspaceInfoList = client.loadWorkspaceInfoBatch(ctx, batch);
            for (WorkspaceInfo workspaceInfo: workspaceInfoList) {
                // Stored as JSON of WorkspaceInfo. getWorkspace and streamWorkspaces read it back
                // as the same class, so both sides must agree on its shape.
                workspaceTable.add(workspaceInfo.getId(), JsonMapper.of().writeAsBytes(workspaceInfo));
            }
        }

        log.entry("load_cache_workspace_success").context(ctx).info();

        log.entry("load_cache_application_start").context(ctx).info();

        // Filled only after the workspace phase completes. An exception there propagates out of
        // loadCache before this table is written.
        final ZeeCacheTableWriter applicationTable = writer.table(APPLICATION_TABLE);
        final List<Application> applications = client.getApplications(ctx);
        for (Application application : applications) {
            applicationTable.add(application.getId(), JsonMapper.of().writeAsBytes(application));
        }

        log.entry("load_cache_application_success").context(ctx).info();
    }

    @Nullable
    public WorkspaceInfo getWorkspace(@NotNull final TracingContext ctx, @NotNull final String workspaceId) {
        log.entry("powerbi_workspace_repository_get_workspace").context(ctx).with("workspace_id", workspaceId).debug();
        // The ctx-taking getTable throws if the table is missing, so a null result here means only
        // that the id is absent.
        return ctx.with(() -> {
            final ZeeCacheTable table = getTable(ctx, WORKSPACE_TABLE);
            final CacheData workspaceData = table.get(workspaceId);
            if (workspaceData == null) {
                return null;
            }
            return JsonMapper.of().readFromBytes(workspaceData.bytes(), WorkspaceInfo.class);
        });
    }

    @Nullable
    public Application getApplication(@NotNull TracingContext ctx, @NotNull final String applicationId) {
        log.entry("powerbi_workspace_repository_get_application").context(ctx).with("application_id", applicationId).debug();
        return ctx.with(() -> {
            final ZeeCacheTable table = getTable(ctx, APPLICATION_TABLE);
            final CacheData applicationData = table.get(applicationId);
            if (applicationData == null) {
                return null;
            }
            return JsonMapper.of().readFromBytes(applicationData.bytes(), Application.class);
        });
    }

    @NotNull
    public List<Page> getReportPages(@NotNull TracingContext ctx, @NotNull String workspaceId, @NotNull String reportId) {
        log.entry("powerbi_workspace_repository_get_report_pages").context(ctx).with("workspace_id", workspaceId).with("report_id", reportId).debug();
        // Not cached: every call reaches the client.
        return client.getReportPages(ctx, workspaceId, reportId);
    }

    public Stream<WorkspaceInfo> streamWorkspaces(@NotNull TracingContext ctx) {
        log.entry("powerbi_workspace_repository_stream_workspaces").context(ctx).debug();
        return ctx.with(() -> {
            // Uses the nullable getTable, so a missing table gives an empty stream instead of an
            // exception. Entries are deserialized lazily as the stream is consumed.
            final ZeeCacheTable table = getTable(WORKSPACE_TABLE);
            return table == null ? Stream.empty() : table.stream()
                .map(CacheEntry::value)
                .map(w -> JsonMapper.of().readFromBytes(w.bytes(), WorkspaceInfo.class));
        });
    }

    @Nullable
    private ZeeCacheTable getTable(String table) {
        return cache.get().getTable(table);
    }

    @NotNull
    private ZeeCacheTable getTable(@NotNull TracingContext ctx, @NotNull String table) {
        final ZeeCacheTable cacheTable = getTable(table);
        if (cacheTable == null) {
            throw log.entry("powerbi_workspace_repository_table_undefined")
                .context(ctx)
                .with("table", table)
                .exception(IllegalStateException::new);
        }
        return cacheTable;
    }

    @Nullable
    public WorkspaceInfo getWorkspaceByName(TracingContext ctx, String workspaceName) {
        log.entry("powerbi_workspace_repository_get_workspace_by_name").context(ctx).debug();
        // Decoded as form-encoded UTF-8, so "Sales+EU" becomes "Sales EU". The match is exact and
        // case-sensitive, and with duplicate names the first streamed entry wins.
        final String wsNameDecoded = URLDecoder.decode(workspaceName, StandardCharsets.UTF_8);
        return streamWorkspaces(ctx)
            .filter(ws -> ws.getName().equals(wsNameDecoded))
            .findFirst()
            .orElseGet(() -> {
                log.entry("powerbi_workspace_repository_stream_workspace_failure")
                    .context(ctx)
                    .with("workspace_name", workspaceName)
                    .with("workspace_name_decoded", wsNameDecoded)
                    .body("The workspace has not been found in cache, try to call PowerBI API.")
                    .warn();
                // The client result for the decoded name is returned directly and is not written
                // into the cache.
                return client.getWorkspaceByName(ctx, wsNameDecoded);
            });
    }
}
