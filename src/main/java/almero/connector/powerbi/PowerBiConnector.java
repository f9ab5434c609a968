/*
 * Collects Power BI reports into source items for the catalog. doInventory streams the
 * repository's workspaces and turns each non-app report with an id that passes the visualization
 * filter into an ItemRef source path; when an app copy points back to the report, the path uses
 * the app copy's name. doExtractItems parses such a path back into an ItemRef. For report refs
 * only, extractVisualization reloads the workspace and finds the report's semantic model, either
 * locally or in the workspace named by the report's dataset workspace id. It then emits one
 * dataset and one import data process per table, followed by a visualization item. Table source
 * expressions are resolved against the dataset parameters and parsed into expressions whose hosts
 * and references feed the data processes; the repository and parser are shared by every call and
 * released together in close.
 */
package almero.connector.powerbi;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.RestException;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.DateUtil;
import almero.connector.commons.util.StringUtil;
import almero.connector.commons.zeepath.ZeePathProcessor;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JDatasetCollect;
import almero.connector.jdk.LabeledUrl;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.libs.time.TimeKeeper;
import almero.connector.powerbi.api.Application;
import almero.connector.powerbi.api.Column;
import almero.connector.powerbi.api.EndorsementDetails;
import almero.connector.powerbi.api.FieldType;
import almero.connector.powerbi.api.ItemRef;
import almero.connector.powerbi.api.ItemType;
import almero.connector.powerbi.api.Measure;
import almero.connector.powerbi.api.Page;
import almero.connector.powerbi.api.Parameter;
import almero.connector.powerbi.api.Source;
import almero.connector.powerbi.api.Table;
import almero.connector.powerbi.api.User;
import almero.connector.powerbi.api.WorkspaceInfo;
import almero.connector.powerbi.api.WorkspaceInfoDataset;
import almero.connector.powerbi.api.WorkspaceInfoReport;
import almero.connector.powerbi.filters.ContactFilter;
import almero.connector.powerbi.filters.VisualizationFilter;
import almero.connector.powerbi.utils.Expression;
import almero.connector.powerbi.utils.ExpressionParser;
import almero.connector.powerbi.utils.ExpressionParsingException;
import almero.connector.powerbi.utils.ParameterResolver;
import almero.connector.powerbi.utils.PowerBiMetadata;
import almero.connector.powerbi.utils.UrlUtils;
import almero.connector.source.InternItemReference;
import almero.connector.source.SourceContactRelation;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

/**
 * Passive connector gathering {@link SourceItem source items} from Power BI.
 */
public class PowerBiConnector extends JDatasetCollect {

    private static final SimpleLogger log = SimpleLogger.of(PowerBiConnector.class);

    /**
     * Used to build each tracing context and tagged on the close log entries.
     */
    private final String connectionCode;
    /**
     * Supplies workspaces, applications and report pages; its caches are cleared at the start of
     * each inventory and it is closed in close.
     */
    private final PowerBiRepository repository;
    /**
     * Parses table source expressions into Expression objects that provide raw text, host and
     * intern item references; closed after the repository.
     */
    private final ExpressionParser expressionParser;
    /**
     * Decides from a user's report access right whether that user becomes a contact of the
     * visualization.
     */
    private final ContactFilter contactFilter;
    /**
     * Matched against the workspace name and the original report name; reports it rejects never
     * become inventory paths.
     */
    private final VisualizationFilter visualizationFilter;

    /**
     * Constructor.
     *
     * @param connectionCode     connection code of the current connector
     * @param repository         repository of the source
     * @param expressionParser   the expression parser
     * @param contactFilter      the contact filter
     * @param visualizationFilter the filter on dashboard inventory
     */
    public PowerBiConnector(String connectionCode, PowerBiRepository repository, ExpressionParser expressionParser, ContactFilter contactFilter, VisualizationFilter visualizationFilter) {
        this.connectionCode = connectionCode;
        this.repository = repository;
        this.expressionParser = expressionParser;
        this.contactFilter = contactFilter;
        this.visualizationFilter = visualizationFilter;
    }

    @Override
    public Iterator<SourcePath> doInventory() {
        // The same context goes to the workspace stream and every log entry of this run, so they
        // can be correlated.
        TracingContext ctx = TracingContext.inventory(connectionCode);
        log.entry("powerbi_inventory_start").context(ctx).info();
        // Captured before any repository call so the success entry can report the whole
        // inventory's duration.
        Instant startTime = Instant.now();
        // Caches are dropped before the first workspace is streamed, so this inventory starts from
        // the repository's fresh state rather than from data kept by an earlier run.
        repository.clearCaches("Inventory");

        // Holders that the stream lambdas can update, since locals captured there must be
        // effectively final. Every non-null report lands in exactly one counter before the id and
        // visualization filters run. For example, 5 originals and 3 app copies give counts of 5
        // and 3 even if the filter keeps only 2 items.
        AtomicInteger originalReportCount = new AtomicInteger();
        AtomicInteger appReportCount = new AtomicInteger();

        List<SourcePath> itemRefList = repository
                .streamWorkspaces(ctx)
                .peek(workspace -> {
                    if (workspace.getReports().isEmpty()) {
                        log.entry("powerbi_workspace_without_reports")
                                .context(ctx)
                                .with("workspace_id", workspace.getId())
                                .info();
                    }
                })
                .flatMap((WorkspaceInfo workspace) -> workspace
                        .getReports()
                        .stream()
                        .filter(Objects::nonNull)
                        .filter((WorkspaceInfoReport report) -> {
                            // Classification runs before the id test, so a report with a non-empty
                            // appId is counted as an app report and dropped even when its id is
                            // set.
                            boolean isAppReport = isAppReport(ctx, workspace, report);
                            if (isAppReport) {
                                appReportCount.incrementAndGet();
                            } else {
                                originalReportCount.incrementAndGet();
                            }
                            // App reports are never inventoried themselves; they can only lend
                            // their name to the original they point to, in the map step below.
                            return StringUtil.nonEmpty(report.getId()) && !isAppReport;
                        })
                        .filter(report -> visualizationFilter.matches(workspace.getName(), report.getName()))
                        .map((WorkspaceInfoReport report) -> {
                            // On essaie de trouver un rapport pointant vers celui de départ, l'idée est d'exposer celui de l'app si il existe.
                            Optional<WorkspaceInfoReport> appReport = Optional.ofNullable(findAppReport(workspace.getReports(), report));
                            // The ref keeps the original report's id and workspace, so extraction
                            // looks up the original; only the displayed name comes from the app
                            // copy. For example, original Sales plus an app copy named Sales App
                            // whose original id equals Sales' id yields a ref named Sales App.
                            return ItemRef.builder()
                                    .id(report.getId())
                                    .type(ItemType.report)
                                    .workspaceId(workspace.getId())
                                    .workspaceName(workspace.getName())
                                    .report(appReport.map(WorkspaceInfoReport::getName).orElse(report.getName()))
                                    .build();
                        })
                ).map(ItemRef::toSourcePath)
                .collect(Collectors.toList());
        // The list is fully collected before the iterator is returned, so the counters are final
        // when logged and any exception from the workspace stream surfaces here rather than during
        // iteration.
        log.entry("powerbi_inventory_success").context(ctx).startTime(startTime).with("item_count", itemRefList.size())
                .with("original_report_count", originalReportCount.get())
                .with("app_report_count", appReportCount.get())
                .info();
        return itemRefList.iterator();
    }

    @Override
    public Iterable<SourceItem> doExtractItems(ZeePath path) {
        // A per-path context, so every log entry and repository call made while extracting this
        // path carries it.
        TracingContext ctx = TracingContext.extractItem(connectionCode, path);

        // Only refs of type report reach extractVisualization; List::of supplies the empty default
        // result used when a path is not processed.
        ZeePathProcessor<ItemRef, List<SourceItem>> processor =
                ZeePathProcessor.<ItemRef, List<SourceItem>>builder("powerbi_extract_item")
                        .parser(ItemRef::parse)
                        .filter(ref -> ref.getType() == ItemType.report)
                        .processor(this::extractVisualization)
                        .defaultResult(List::of)
                        .build();

        return processor.process(ctx, path);
    }

    /**
     * Returns true only for a non-empty appId; the debug entry records which original report the
     * app copy points to, which is the link findAppReport follows.
     */
    private boolean isAppReport(TracingContext ctx, WorkspaceInfo workspaceInfo, WorkspaceInfoReport report) {
        // Les rapports d'une app pointent vers leur version "originale" allant vers un autre rapport du workspace d'application
        boolean isAppReport = StringUtil.nonEmpty(report.getAppId());
        if (isAppReport) {
            log.entry("powerbi_inventory_app_report")
                    .context(ctx)
                    .with("workspace_id", workspaceInfo.getId())
                    .with("workspace_name", workspaceInfo.getName())
                    .with("report_id", report.getId())
                    .with("report_name", report.getName())
                    .with("app_id", report.getAppId())
                    .with("original_report_id", report.getOriginalReportObjectId())
                    .debug();
        }
        return isAppReport;
    }

    /**
     * Rebuilds all items for one inventoried report: the dataset and process pair of each table in
     * its semantic model, then one visualization item that lists the dataset paths as embedded
     * datasets. Returns an empty list when the workspace or report cannot be found again.
     */
    private List<SourceItem> extractVisualization(TracingContext ctx, ItemRef itemRef) {
        WorkspaceInfo workspace = getWorkspace(ctx, itemRef);
        // Null covers both a RestException caught in getWorkspace and a null answer from the
        // repository.
        if (workspace == null) {
            log.entry("powerbi_workspace_not_found").context(ctx).with("item_ref", itemRef).warn();
            return List.of();
        }

        // The ref carries only identifiers and names, so the report is looked up again by the id
        // stored during inventory.
        WorkspaceInfoReport report = workspace.getReports().stream()
                .filter(r -> r.getId().equals(itemRef.getId()))
                .findFirst()
                .orElse(null);
        if (report == null) {
            log.entry("powerbi_report_not_found").context(ctx).with("item_ref", itemRef).warn();
            return List.of();
        }

        // Stays null when the report has no dataset id or no dataset in its own workspace has that
        // id; in both cases the external workspace lookup below may still fill it.
        WorkspaceInfoDataset infoDataset = null;
        if (report.getDatasetId() != null) {
            infoDataset = workspace.getDatasets().stream()
                    .filter(ds -> report.getDatasetId().equals(ds.getId()))
                    .findFirst().orElse(null);
        }

        // Same lookup as in inventory, so the visualization keeps the app copy's name. It also
        // gains an application URL, but only when the app copy has an appId and the fetched
        // application has a non-empty name.
        WorkspaceInfoReport appReport = findAppReport(workspace.getReports(), report);
        LabeledUrl applicationUrl = null;
        if (appReport != null && StringUtil.nonEmpty(appReport.getAppId())) {
            Application application = repository.getApplication(ctx, appReport.getAppId());
            if (application != null && StringUtil.nonEmpty(application.getName())) {
                applicationUrl = UrlUtils.applicationUrl(ctx, appReport, application);
            }
        }

        List<SourceItem> sourceItems = new ArrayList<>();
        // Defaults to the report's workspace and is replaced only when the dataset comes from
        // another workspace. Dataset paths, location ids and semantic model URLs then use the
        // workspace that holds the dataset, while report URLs still use the report's workspace.
        WorkspaceInfo workspaceDataset = workspace;
        List<String> datasetIds = new ArrayList<>();
        // Tried only when no local dataset matched and the report names a dataset workspace.
        if (infoDataset == null && StringUtil.nonEmpty(report.getDatasetWorkspaceId())) {
            // Le rapport fait référence à un dataset d'un autre workspace.
            WorkspaceInfo externalWsInfo = repository.getWorkspace(ctx, report.getDatasetWorkspaceId());
            if (externalWsInfo != null) {
                WorkspaceInfoDataset workspaceInfoDataset = externalWsInfo.getDatasets().stream().filter(ds -> ds.getId().equals(report.getDatasetId()))
                        .findFirst().orElse(null);
                // An external dataset is adopted only if it has at least one table; a null or
                // empty table list leaves infoDataset null and leads to the warning below.
                if (workspaceInfoDataset != null && workspaceInfoDataset.getTables() != null && !workspaceInfoDataset.getTables().isEmpty()) {
                    infoDataset = workspaceInfoDataset;
                    workspaceDataset = externalWsInfo;
                }
            }
        }

        if (infoDataset != null) {
            // Each table yields a dataset followed by its process; only the SourceDataset items
            // contribute their escaped native paths to datasetIds.
            List<SourceItem> extractedItems = extractDatasetsAndProcesses(ctx, workspaceDataset, report, infoDataset, applicationUrl);
            sourceItems.addAll(extractedItems);
            datasetIds.addAll(extractedItems.stream()
                    .filter(sourceItem -> sourceItem instanceof SourceDataset)
                    .map(sourceItem -> sourceItem.nativePath().escapedValue())
                    .collect(Collectors.toList())
            );
        } else {
            // The visualization is still built after this warning, with an empty embedded dataset
            // list.
            log.entry("powerbi_report_without_dataset_and_no_external_workspace_id_reference")
                    .context(ctx)
                    .with("report_name", report.getName())
                    .with("workspace_name", workspace.getName())
                    .with("report_id", report.getId())
                    .with("workspace_id", workspace.getId())
                    .warn();
        }

        // A missing or unparsable creation date falls back to the current time. The modified date
        // falls back to the creation date, so both date metadata entries always get a value.
        Instant creationDate = parseDate(ctx, "visualization_creation_date", report.getCreatedDateTime()).orElseGet(TimeKeeper::now);
        PropertyValueMap technicalMetadatasViz = PropertyValueMap.create()
                .put(PowerBiMetadata.WORKSPACE_URL, UrlUtils.workspaceUrl(ctx, workspace))
                .put(PowerBiMetadata.REPORT_URL, UrlUtils.reportUrl(ctx, workspace, report))
                .put(PowerBiMetadata.REPORT_TYPE, ItemType.report.getLabel())
                .put(PowerBiMetadata.CREATED_BY, StringUtil.nonEmpty(report.getCreatedBy()) ? report.getCreatedBy() : null)
                .put(PowerBiMetadata.CREATION_DATE, DateUtil.display(creationDate))
                .put(PowerBiMetadata.MODIFIED_BY, StringUtil.nonEmpty(report.getModifiedBy()) ? report.getModifiedBy() : null)
                .put(PowerBiMetadata.MODIFIED_DATE, DateUtil.display(parseDate(ctx, "visualization_last_modification_date", report.getModifiedDateTime()).orElse(creationDate)))
                .put(PowerBiMetadata.APPLICATION_URL, applicationUrl);

        // Page display names are joined with a comma and a space; for example, pages Overview and
        // Details give "Overview, Details". With no pages, the entry is left out.
        List<Page> pages = repository.getReportPages(ctx, workspace.getId(), report.getId());
        if (!pages.isEmpty()) {
            technicalMetadatasViz = technicalMetadatasViz
                    .put(PowerBiMetadata.PAGE_LIST, pages.stream().map(Page::getDisplayName).collect(Collectors.joining(", ")));
        }
        // The endorsement value is stored whenever details exist, while the certifier is added
        // only when non-empty.
        if (report.getEndorsementDetails() != null) {
            EndorsementDetails endorsementDetails = report.getEndorsementDetails();
            technicalMetadatasViz = technicalMetadatasViz.put(PowerBiMetadata.ENDORSEMENT, endorsementDetails.getEndorsement());
            if (StringUtil.nonEmpty(endorsementDetails.getCertifiedBy())) {
                technicalMetadatasViz = technicalMetadatasViz.put(PowerBiMetadata.CERTIFIED_BY, endorsementDetails.getCertifiedBy());
            }
        }

        // Appended after all table items. Its name prefers the app copy, its native path is the
        // incoming ref re-escaped, and its update time is the extraction time rather than the
        // report's modified date.
        sourceItems.add(
                ConnectorBuilders.sourceVisualization(appReport != null ? appReport.getName() : report.getName())
                        .nativePath(itemRef.toZeePath().escapedValue())
                        .description(report.getDescription())
                        .embeddedDataset(datasetIds)
                        .technicalMetadata(technicalMetadatasViz)
                        .updateTime(TimeKeeper.now())
                        .contactRelations(buildContactsFromUsers(report.getUsers()))
                        .build()

        );
        return sourceItems;
    }



    /**
     * Returns the first report whose originalReportObjectId equals the given report's id, or null.
     * Reports without an original id are filtered out first so equals is never called on null.
     */
    @Nullable
    private WorkspaceInfoReport findAppReport(List<WorkspaceInfoReport> reports, WorkspaceInfoReport originalReport) {
        return reports.stream()
                .filter(report -> StringUtil.nonEmpty(report.getOriginalReportObjectId()))
                .filter(report -> report.getOriginalReportObjectId().equals(originalReport.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Only principals of type User that pass the access-right filter become contacts, each built
     * with that access right; other principal types are dropped, and a null list gives no
     * contacts.
     */
    private List<SourceContactRelation> buildContactsFromUsers(List<User> users) {
        return users == null ? List.of() :
                users.stream()
                        .filter(user -> "User".equals(user.getPrincipalType()))
                        .filter(user -> contactFilter.matches(user.getReportUserAccessRight()))
                        .map(user -> {
                            // Splits on single spaces. The first token becomes the first name and
                            // the rest, rejoined with spaces, the last name: "Ana Maria Lopez"
                            // gives Ana and Maria Lopez, while "Ana" gives a null last name.
                            String[] splitName = user.getDisplayName().split(" ");
                            return ConnectorBuilders.contact(user.getReportUserAccessRight())
                                    .email(user.getEmailAddress())
                                    .firstName(splitName[0])
                                    .lastName(splitName.length > 1 ? String.join(" ", Arrays.copyOfRange(splitName, 1, splitName.length)) : null)
                                    .build();
                        })
                        .collect(Collectors.toList());
    }

    /**
     * A RestException is logged and mapped to null, which extractVisualization reports as
     * workspace not found; any other exception propagates to the caller.
     */
    @Nullable
    private WorkspaceInfo getWorkspace(TracingContext ctx, ItemRef itemRef) {
        log.entry("powerbi_get_visualization").context(ctx).info();
        try {
            return repository.getWorkspace(ctx, itemRef.getWorkspaceId());
        } catch (RestException e) {
            log.entry("powerbi_get_workspace_failure").context(ctx).error(e);
            return null;
        }
    }

    /**
     * For each non-null table, returns its dataset immediately followed by its import process, so
     * the result alternates dataset, process, dataset, process in table order.
     */
    private List<SourceItem> extractDatasetsAndProcesses(TracingContext ctx, WorkspaceInfo workspace, WorkspaceInfoReport report,
                                                         WorkspaceInfoDataset powerBiDataset, LabeledUrl applicationUrl) {
        return powerBiDataset.getTables().stream()
                .filter(Objects::nonNull)
                .peek(table -> log.entry("powerbi_table_to_dataset_start")
                        .context(ctx)
                        .with("name", table.getName())
                        .with("description", table.getDescription())
                        .with("columns", table.getColumns())
                        .debug())
                .map(table -> {
                    // One counter per table, shared by columns and measures. Stream.concat drains
                    // columns first, so 3 columns get indexes 0 to 2 and the first measure gets 3;
                    // the indexes are assigned only when collect runs the stream.
                    AtomicInteger fieldIndex = new AtomicInteger();
                    Stream<SourceField> columns = table.getColumns()
                            .stream()
                            .filter(Objects::nonNull)
                            .map(c -> extractColumnField(ctx, workspace, powerBiDataset, table, fieldIndex, c));

                    Stream<SourceField> measures = table.getMeasures()
                            .stream()
                            .filter(Objects::nonNull)
                            .map(m -> extractMeasureField(ctx, workspace, powerBiDataset, table, fieldIndex, m));

                    // Null fields are dropped before the list is built.
                    List<SourceField> fields = Stream.concat(columns, measures)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());

                    // Parsed once per table and reused both for the dataset's POWER_QUERY metadata
                    // and for the table's data process.
                    List<Expression> expressionList = extractExpressions(ctx, workspace, powerBiDataset, table);
                    // The native path is the table-specific dataset ref, and POWER_QUERY holds the
                    // raw text of every parsed expression joined by commas, which is empty when
                    // there are none.
                    SourceDataset sourceDataset = ConnectorBuilders.sourceDataset(table.getName())
                            .nativePath(tableToEscapedNativePath(workspace.getId(), powerBiDataset.getId(), table))
                            .fields(fields)
                            .technicalMetadata(PropertyValueMap.create()
                                    .put(PowerBiMetadata.WORKSPACE_URL, UrlUtils.workspaceUrl(ctx, workspace))
                                    .put(PowerBiMetadata.REPORT_URL, UrlUtils.reportUrl(ctx, workspace, report))
                                    .put(PowerBiMetadata.SEMANTIC_MODEL_URL, UrlUtils.semanticModelUrl(ctx, workspace, powerBiDataset))
                                    .put(PowerBiMetadata.APPLICATION_URL, applicationUrl)
                                    .put(PowerBiMetadata.POWER_QUERY, expressionList.stream()
                                            .map(Expression::getRawExpression).collect(Collectors.joining(",")))
                            )
                            .description(table.getDescription())
                            .build();
                    log.entry("powerbi_extract_dataprocesses_start")
                            .context(ctx)
                            .with("dataset_name", powerBiDataset.getName())
                            .with("dataset_id", powerBiDataset.getId())
                            .with("workspace_name", workspace.getName())
                            .with("workspace_id", workspace.getId())
                            .body(() -> JsonMapper.of().prettyPrint(powerBiDataset))
                            .debug();

                    // Has the form workspaceId.dataset.datasetId, for example w1.dataset.d1;
                    // extractExpressions builds the same string for the parser, so both share one
                    // location scheme.
                    String locationId = String.join(".", workspace.getId(), ItemType.dataset.name(), powerBiDataset.getId());

                    SourceItem sourceProcess = extractTableDataProcess(ctx, workspace, powerBiDataset, locationId, table, expressionList);
                    return List.of(sourceDataset, sourceProcess);
                })
                .flatMap(Collection::stream)
                .peek(sourceItem -> log.entry("powerbi_table_to_source_item_success")
                        .context(ctx)
                        .with("item", sourceItem)
                        .debug())
                .collect(Collectors.toList());
    }

    /**
     * Builds a dataset-type ItemRef whose report field carries the table name, so every table of
     * one semantic model gets its own native path.
     */
    private String tableToEscapedNativePath(String workspaceId, String datasetId, Table table) {
        ItemRef ref = ItemRef.builder()
                .workspaceId(workspaceId)
                .id(datasetId)
                .type(ItemType.dataset)
                .report(table.getName())
                .build();
        return ref.toZeePath().escapedValue();
    }

    /**
     * Builds one import process per table. Its inputs are the distinct non-null intern references
     * from all parsed expressions, and its output is the table under locationId.
     */
    private SourceItem extractTableDataProcess(TracingContext ctx, WorkspaceInfo workspace, WorkspaceInfoDataset powerBiDataset,
                                               String locationId, Table table, List<Expression> expressionList) {
        log.entry("powerbi_extract_table_data_process_start")
                .context(ctx)
                .with("table", table.getName())
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_id", workspace.getId())
                .debug();

        // Distinct non-null hosts joined by commas: hosts srv1, null, srv1 and srv2 give
        // "srv1,srv2", and no expressions give an empty string.
        PropertyValueMap technicalMetadata = PropertyValueMap.create()
                .put(PowerBiMetadata.SOURCE_SERVER_NAME, expressionList.stream()
                        .map(Expression::getHost)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.joining(",")));

        // Named "IMPORT" plus the table name, with the native path transformation, locationId,
        // table name.
        SourceItem dataProcess = ConnectorBuilders.sourceProcess(String.format("IMPORT %s", table.getName()))
                .nativePath(ZeePaths.nativePath(List.of("transformation", locationId, table.getName())))
                .itemReferenceIn(expressionList.stream()
                        .map(Expression::toInternItemReferences)
                        .flatMap(Collection::stream)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toList()))
                .itemReferenceOut(List.of(InternItemReference.apply(ZeePaths.zeePath(List.of(locationId, table.getName())))))
                .markdownDescription("Dataprocess importing " + table.getName() + " in Power BI")
                .technicalMetadata(technicalMetadata)
                .updateTime(TimeKeeper.now())
                .build();
        log.entry("powerbi_extract_table_data_process_success")
                .context(ctx)
                .with("table", table.getName())
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_id", workspace.getId())
                .body(dataProcess)
                .debug();
        return dataProcess;
    }

    /**
     * A table with a null or empty source list gets no expressions, which leaves its POWER_QUERY,
     * its process inputs and its server list empty.
     */
    private List<Expression> extractExpressions(TracingContext ctx, WorkspaceInfo workspace, WorkspaceInfoDataset powerBiDataset, Table table) {
        if (table.getSource() == null || table.getSource().isEmpty()) {
            log.entry("powerbi_extract_table_data_process_no_sources")
                    .context(ctx)
                    .with("table", table.getName())
                    .with("dataset_name", powerBiDataset.getName())
                    .with("dataset_id", powerBiDataset.getId())
                    .with("workspace_name", workspace.getName())
                    .with("workspace_id", workspace.getId())
                    .warn();
            return List.of();
        }
        List<Expression> expressionList = new ArrayList<>();
        String locationId = String.join(".", workspace.getId(), ItemType.dataset.name(), powerBiDataset.getId());
        // The same cursor instance goes to every parse call for this table, so whatever position
        // the parser advances carries over between its expressions; the next table starts again at
        // zero.
        AtomicInteger externalRefCursor = new AtomicInteger();
        // Blank expressions are skipped; parameter references are resolved against the dataset
        // parameters before parsing, and expressions that fail to parse come back as null and are
        // dropped.
        table.getSource().stream()
                .map(Source::getExpression)
                .filter(StringUtil::nonEmpty)
                .map(expression -> ParameterResolver.resolve(ctx, expression, powerBiDataset.getParameters()))
                .map(expression -> parseExpression(ctx, workspace, powerBiDataset, locationId, table, expression, externalRefCursor))
                .filter(Objects::nonNull)
                .forEach(expressionList::add);

        log.entry("powerbi_extract_table_source_expressions")
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_name", workspace.getName())
                .with("workspace_id", workspace.getId())
                .with("expressions_count", expressionList.size())
                .debug();
        return expressionList;
    }

    /**
     * Returns null on ExpressionParsingException, so one bad source expression is logged and
     * skipped without failing the whole table; other exceptions propagate.
     */
    @Nullable
    private Expression parseExpression(TracingContext ctx, WorkspaceInfo workspace, WorkspaceInfoDataset powerBiDataset,
                                       String locationId, Table table, String expression, AtomicInteger externalRefCursor) {
        try {
            // The parser receives the location id along with only those dataset parameters kept by
            // getExternalWorkspaceRefs, recomputed on each call.
            return expressionParser.parse(ctx, expression, locationId, getExternalWorkspaceRefs(powerBiDataset.getParameters()), externalRefCursor);
        } catch (ExpressionParsingException e) {
            log.entry("powerbi_parse_expression_failure")
                    .context(ctx)
                    .with("table", table.getName())
                    .with("dataset_name", powerBiDataset.getName())
                    .with("dataset_id", powerBiDataset.getId())
                    .with("workspace_name", workspace.getName())
                    .with("workspace_id", workspace.getId())
                    .warn(e);
        }
        return null;
    }

    /**
     * Returns the parameters interpreted as external workspace references.
     * It relies on the pattern {@link ParameterResolver#PARAMETER_VALUE_PATTERN}: parameters whose expression matches
     * it are left out.
     *
     * @param parameters the table parameters
     * @return the parameters not matching the pattern, or the given parameters as is when null or empty.
     */
    private List<Parameter> getExternalWorkspaceRefs(List<Parameter> parameters) {
        // Uses find, so a match anywhere in the parameter's expression excludes it; a null list
        // stays null and an empty list is returned unchanged.
        return parameters != null && !parameters.isEmpty() ?
                parameters.stream()
                        .filter(parameter -> !ParameterResolver.PARAMETER_VALUE_PATTERN.matcher(parameter.getExpression()).find())
                        .collect(Collectors.toList())
                : parameters;
    }

    /**
     * The field's key and name are both the column name. Its index comes from the counter shared
     * with the table's measures, its native type is the raw data type string, and its data type is
     * mapped through FieldType.of.
     */
    private SourceField extractColumnField(TracingContext ctx, WorkspaceInfo workspace, WorkspaceInfoDataset powerBiDataset, Table table, AtomicInteger index, Column column) {
        log.entry("powerbi_extract_column_field_start")
                .context(ctx)
                .with("name", column.getName())
                .with("type", column.getDataType())
                .with("table", table.getName())
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_name", workspace.getName())
                .with("workspace_id", workspace.getId())
                .debug();

        SourceField field = ConnectorBuilders.sourceField(column.getName())
                .key(column.getName())
                .nativeIndex(index.getAndIncrement())
                .nativeType(column.getDataType())
                .dataType(FieldType.of(column.getDataType()))
                .description(column.getDescription())
                .build();

        log.entry("powerbi_extract_column_field_success")
                .context(ctx)
                .with("name", column.getName())
                .with("type", column.getDataType())
                .with("table", table.getName())
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_name", workspace.getName())
                .with("workspace_id", workspace.getId())
                .body(field)
                .debug();
        return field;
    }

    /**
     * Measures share the counter with columns and use the fixed native type Measure. The
     * expression is kept as a source property and is also shown in the markdown description.
     */
    private SourceField extractMeasureField(TracingContext ctx, WorkspaceInfo workspace, WorkspaceInfoDataset powerBiDataset, Table table, AtomicInteger index, Measure measure) {
        log.entry("powerbi_extract_measure_field_start")
                .context(ctx)
                .with("name", measure.getName())
                .with("table", table.getName())
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_name", workspace.getName())
                .with("workspace_id", workspace.getId())
                .with("description", measure.getDescription())
                .body(measure.getExpression())
                .debug();

        // Description Total and expression SUM(x) give "Total", a blank line, then an Expression
        // heading and SUM(x) in a code fence. With neither value, the description is an empty
        // string.
        String expressionParagraph = null;
        if (measure.getExpression() != null) {
            expressionParagraph = "### Expression\n\n```\n" + measure.getExpression() + "\n```";
        }

        SourceField field = ConnectorBuilders.sourceField(measure.getName())
                .key(measure.getName())
                .nativeIndex(index.getAndIncrement())
                .nativeType("Measure")
                .dataType(FieldType.of("Measure"))
                .sourceProperties(PropertyValueMap.create().put(PowerBiMetadata.EXPRESSION, measure.getExpression()))
                .markdownDescription(Stream.of(measure.getDescription(), expressionParagraph)
                        .filter(Objects::nonNull).collect(Collectors.joining("\n\n")))
                .build();
        log.entry("powerbi_extract_measure_field_success")
                .context(ctx)
                .with("name", measure.getName())
                .with("table", table.getName())
                .with("dataset_name", powerBiDataset.getName())
                .with("dataset_id", powerBiDataset.getId())
                .with("workspace_name", workspace.getName())
                .with("workspace_id", workspace.getId())
                .body(measure)
                .debug();
        return field;
    }

    /**
     * Parses with LocalDateTime's ISO local format and reads the result as UTC, so a value
     * carrying an offset or zone suffix fails to parse and yields empty after a warning.
     */
    private Optional<Instant> parseDate(TracingContext ctx, String name, String value) {
        log.entry("powerbi_parse_date").context(ctx).with("date_name", name).with("date", value).debug();
        if (value != null && !value.isEmpty()) {
            try {
                return Optional.of(LocalDateTime.parse(value).toInstant(ZoneOffset.UTC));
            } catch (DateTimeException e) {
                log.entry("powerbi_parse_date_failure")
                        .context(ctx)
                        .with("date_name", name)
                        .with("date", value)
                        .warn(e);
                return Optional.empty();
            }
        } else {
            // A null or empty value is not treated as an error and is only logged at debug level.
            log.entry("powerbi_parse_date_undefined").context(ctx).debug();
            return Optional.empty();
        }
    }
    
    /**
     * Closes the repository, then the expression parser; any exception is logged with the
     * connection code instead of being rethrown.
     */
    @Override
    public void close() {
        log.entry("powerbi_connector_close")
                .with("connection_code", connectionCode)
                .debug();
        try {
            repository.close();
            expressionParser.close();
        } catch (Exception e) {
            log.entry("powerbi_connector_close_failed").with("connection_code", connectionCode).error(e);
        }
    }
}
