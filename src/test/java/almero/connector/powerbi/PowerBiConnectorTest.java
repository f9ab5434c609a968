/*
 * Runs PowerBiConnector end to end against a PowerBiApiServer that serves tenant.json over HTTP on
 * a local port; OAuth token requests go to the same server. One server is started for the whole
 * class, and tests that need a changed tenant or a server they can stop start their own and stop
 * it in a finally block. Items come from doInventory (paths and names) and doExtractItems
 * (reports, datasets and transformations), and the helpers turn them into maps keyed by escaped
 * path. Several tests point at one cache file in a class-wide folder, so a test may read a cache
 * that an earlier test filled.
 */
package almero.connector.powerbi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almero.connector.commons.configuration.DatabaseConfiguration;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.JDataType;
import almero.connector.jdk.LabeledUrl;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.powerbi.utils.PowerBiMetadata;
import almero.connector.source.SourceContactRelation;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.standin.PowerBiApiServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the connector as the scanner does, against the Power BI API stand-in serving the test tenant.
 */
class PowerBiConnectorTest {

    /**
     * Reads tenant.json and writes modified copies for the tests that need more workspaces or a
     * new one.
     */
    private static final ObjectMapper json = new ObjectMapper();
    private static final Path TENANT = Path.of("src/test/resources/tenant.json");
    /**
     * Three DSN entries: a Denodo one given without an engine, a Snowflake one with a host, and an
     * Athena one with only a region. They feed the lineage paths expected in
     * findsTheLineageOfEachKindOfSource; for example, the DenodoDSN port and database appear in
     * the denodo path of Customers.
     */
    private static final String DSN = "[{\"name\":\"DenodoDSN\",\"host\":\"denodo.acme.example\",\"port\":\"9996\",\"database\":\"sales_vdp\"},"
            + "{\"name\":\"Snowflake ODBC\",\"engine\":\"snowflake\",\"host\":\"acme.snowflakecomputing.com\"},"
            + "{\"name\":\"Athena DSN\",\"awsRegion\":\"eu-west-1\"}]";
    /**
     * Escaped path prefix of the sales dataset; a table item's path is this prefix plus the table
     * name, as in SALES + "Orders".
     */
    private static final String SALES = "ws-sales.dataset.ds-sales/";

    private static PowerBiApiServer api;
    /**
     * Static TempDir: one directory for the whole class, so the cache file created in it outlives
     * a single test.
     */
    @TempDir
    static Path sharedCache;
    @TempDir
    Path folder;

    private final PowerBiConnectorFactory factory = new PowerBiConnectorFactory();

    @BeforeAll
    static void startApi() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back through api.port().
        api = PowerBiApiServer.start(0, TENANT);
    }

    @AfterAll
    static void stopApi() {
        api.stop();
    }

    @Test
    void listsOneItemPerReport() {
        // The filter keeps the reports of the workspace named Sales whose names do not match
        // Draft.*; each connector gets its own cache file.
        try (PowerBiConnector connector = factory.newConnector(settings(api.port(), folder.resolve("a.cache")), "Power BI");
             PowerBiConnector filtered = factory.newConnector(settings(api.port(), folder.resolve("b.cache"))
                     .put(FilterConfiguration.filterConf(), "workspace = 'Sales' AND NOT report ~ 'Draft.*'"), "Power BI")) {
            // Keys follow the pattern workspace id, report, report id, and names are workspace
            // name slash report name: four reports across two workspaces.
            assertEquals(Map.of(
                    "ws-sales.report.r-sales", "Sales/Sales Overview (App)",
                    "ws-sales.report.r-draft", "Sales/Draft Sales",
                    "ws-sales.report.r-budget", "Sales/Budget vs Actual",
                    "ws-finance.report.r-finance", "Finance Team/Finance Overview"), inventory(connector));
            // The Finance report fails the workspace condition and Draft Sales matches the
            // pattern, so two reports remain.
            assertEquals(Set.of("ws-sales.report.r-sales", "ws-sales.report.r-budget"), inventory(filtered).keySet());
        }
    }

    @Test
    void scansMoreThanOneHundredWorkspacesInBatches() throws IOException {
        ObjectNode tenant = (ObjectNode) json.readTree(TENANT.toFile());
        ArrayNode workspaces = json.createArrayNode();
        // The 100 extra workspaces have no reports and are placed ahead of the original ones, so
        // every original workspace sits at position 100 or later.
        for (int i = 0; i < 100; i++) {
            workspaces.addObject().put("id", "ws-extra-" + i).put("name", "Extra " + i).put("type", "Workspace");
        }
        tenant.set("workspaces", workspaces.addAll((ArrayNode) tenant.get("workspaces")));
        PowerBiApiServer bigApi = PowerBiApiServer.start(0, Files.write(folder.resolve("big.json"), json.writeValueAsBytes(tenant)));
        try (PowerBiConnector connector = factory.newConnector(settings(bigApi.port(), folder.resolve("big.cache")), "Power BI")) {
            // Still four reports: the originals, all beyond the first hundred workspaces, would be
            // lost if only one batch of 100 were scanned.
            assertEquals(4, inventory(connector).size());
        } finally {
            bigApi.stop();
        }
    }

    @Test
    void extractsAReportWithItsDatasetsAndProcesses() {
        // The role filter keeps only Owner and ReadWrite contacts on the report.
        try (PowerBiConnector connector = factory.newConnector(settings(api.port(), sharedCache.resolve("powerbi.cache"))
                .put(PowerBiConfiguration.CONTACT_ROLE_FILTER, "role = 'Owner' OR role = 'ReadWrite'"), "Power BI")) {
            // Extracting one report path yields the report together with its datasets and their
            // transformations.
            Map<String, SourceItem> items = extract(connector, "ws-sales.report.r-sales");

            // Twenty-seven items: the report, its 13 embedded datasets, and one transformation for
            // each of them (the 13 that the lineage test reads).
            assertEquals(27, items.size());
            SourceItem report = items.get("ws-sales.report.r-sales");
            assertEquals("Sales Overview (App)", report.name());
            assertEquals("Daily sales", report.description());
            PropertyValueMap metadata = report.technicalMetadata();
            assertEquals(new LabeledUrl(URI.create("https://app.powerbi.com/groups/ws-sales/reports/r-sales"), "Sales Overview"),
                    metadata.get(PowerBiMetadata.REPORT_URL).orElseThrow());
            assertEquals("https://app.powerbi.com/groups/ws-sales/list", metadata.get(PowerBiMetadata.WORKSPACE_URL).orElseThrow().url().toString());
            assertEquals(new LabeledUrl(URI.create("https://app.powerbi.com/groups/me/apps/app-sales/reports/r-sales"), "Sales App"),
                    metadata.get(PowerBiMetadata.APPLICATION_URL).orElseThrow());
            // Values are compared in the order of the key list below; the dates come out as
            // year-month-day and hour:minute:second.
            assertEquals(List.of("Report", "alice@acme.example", "2025-03-04 09:15:00", "bruno@acme.example", "2026-11-20 17:42:10",
                            "Overview, By Region", "Certified", "Data Governance"),
                    List.of(PowerBiMetadata.REPORT_TYPE, PowerBiMetadata.CREATED_BY, PowerBiMetadata.CREATION_DATE, PowerBiMetadata.MODIFIED_BY,
                                    PowerBiMetadata.MODIFIED_DATE, PowerBiMetadata.PAGE_LIST, PowerBiMetadata.ENDORSEMENT, PowerBiMetadata.CERTIFIED_BY).stream()
                            .map(key -> metadata.get(key).orElseThrow()).collect(Collectors.toList()));
            // Only the two contacts whose roles pass the filter, in this order.
            assertEquals(List.of(new SourceContactRelation("Owner", "alice@acme.example", "Alice", "Martin"),
                    new SourceContactRelation("ReadWrite", "bruno@acme.example", "Bruno", "De La Cruz")), report.contactRelations());
            assertEquals(13, report.embeddedDatasets().size());
            assertTrue(report.embeddedDatasets().contains(SALES + "Large Orders"));

            SourceDataset orders = (SourceDataset) items.get(SALES + "Orders");
            // The four columns come first with their mapped types (ORDERED_AT has no known type,
            // so Unknown), then the measure Total as Double.
            assertEquals(List.of("ORDER_ID:Long", "AMOUNT:Float", "NOTE:String", "ORDERED_AT:Unknown", "Total:Double"),
                    orders.fields().stream().map(field -> field.name() + ":" + field.dataType()).collect(Collectors.toList()));
            SourceField total = orders.fields().get(4);
            // The measure's native index continues after the columns: columns 0 to 3, measure 4.
            assertEquals(4, total.nativeIndex());
            // Markdown description: the measure's description, then an Expression heading and the
            // DAX formula in a fenced block.
            assertEquals("Sales total\n\n### Expression\n\n```\nSUM(Orders[AMOUNT])\n```", total.markdownDescription());
            assertEquals("SUM(Orders[AMOUNT])", total.sourceProperties().get(PowerBiMetadata.EXPRESSION).orElseThrow());
            // POWER_QUERY holds the table's source expression, here a Snowflake query.
            assertTrue(orders.technicalMetadata().get(PowerBiMetadata.POWER_QUERY).orElseThrow().contains("Snowflake.Databases"));

            // A transformation's path is "transformation/" plus the dataset path; its name is
            // IMPORT plus the table name, and its output reference points back at the dataset.
            SourceItem process = items.get("transformation/" + SALES + "Orders");
            assertEquals("IMPORT Orders", process.name());
            assertEquals(orders.nativePath(), process.itemReferenceOut().get(0).path());
            assertEquals("acme.snowflakecomputing.com", process.technicalMetadata().get(PowerBiMetadata.SOURCE_SERVER_NAME).orElseThrow());
        }
    }

    @Test
    void followsADatasetOfAnotherWorkspaceAndKeepsAReportWithoutPages() {
        try (PowerBiConnector connector = factory.newConnector(settings(api.port(), sharedCache.resolve("powerbi.cache")), "Power BI")) {
            Map<String, SourceItem> items = extract(connector, "ws-sales.report.r-budget");

            // r-budget uses a dataset of the Finance workspace; its two tables and their two
            // transformations come with the report, five items in all.
            assertEquals(Set.of("ws-sales.report.r-budget", "ws-finance.dataset.ds-finance/Budget", "transformation/ws-finance.dataset.ds-finance/Budget",
                    "ws-finance.dataset.ds-finance/Targets", "transformation/ws-finance.dataset.ds-finance/Targets"), items.keySet());
            PropertyValueMap metadata = items.get("ws-sales.report.r-budget").technicalMetadata();
            // A report without pages has no PAGE_LIST entry at all rather than an empty value.
            assertTrue(metadata.get(PowerBiMetadata.PAGE_LIST).isEmpty());
            assertEquals("Budget vs Actual", metadata.get(PowerBiMetadata.REPORT_URL).orElseThrow().label());
            // The personal workspace is not scanned: it is looked up by name in the API
            assertEquals(List.of("ws-me.dataset.ds-scratch/Targets"), lineage(items, "ws-finance.dataset.ds-finance/Targets"));

            // Paths that must give nothing: an unknown report, an unknown workspace, a dataset
            // path (only report paths are extracted), a path without an id, and an unknown item
            // kind.
            for (String path : List.of("ws-sales.report.nope", "ws-nope.report.r-sales", SALES + "Orders", "ws-sales.report", "ws-sales.board.r-sales")) {
                assertFalse(connector.doExtractItems(ZeePaths.parse(path)).iterator().hasNext(), path);
            }
        }
    }

    @Test
    void findsTheLineageOfEachKindOfSource() {
        // Insertion order only fixes the order in which tables are checked.
        Map<String, List<String>> expected = new LinkedHashMap<>();
        // Database lineage paths read engine/host:port/catalog/schema/table; Orders gives
        // snowflake, the Snowflake DSN host on port 443, SALES_DB, PUBLIC, ORDERS.
        expected.put("Orders", List.of("snowflake/acme.snowflakecomputing.com:443/SALES_DB/PUBLIC/ORDERS"));
        expected.put("Order Lines", List.of("snowflake/acme.snowflakecomputing.com:443/SALES_DB/PUBLIC/ORDER_LINES"));
        expected.put("Web Sessions", List.of("bigquery/acme-analytics/web/sessions", "bigquery/acme-analytics/web/sessions_daily"));
        expected.put("Invoices", List.of("sqlserver/sqlprod.acme.example:1533/Finance/dbo/customers", "sqlserver/sqlprod.acme.example:1533/Finance/dbo/invoices"));
        expected.put("Employees", List.of("oracle/oradb.acme.example:1522/HRPDB/HR/EMPLOYEES"));
        expected.put("Events", List.of("redshift/redshift.acme.example:5439/analytics/public/events"));
        // SAP BW references carry a cube or query name and no server part.
        expected.put("Sales Queries", List.of("SapBwCube/$0D_DECU", "SapBwQuery/ZSALES_Q01"));
        expected.put("Customers", List.of("denodo/denodo.acme.example:9996/sales_vdp/customers"));
        expected.put("Partner Invoices", List.of("denodo/denodo.acme.example:9996/partners_vdp/invoices"));
        expected.put("Product Events", List.of("snowflake/acme.snowflakecomputing.com:443/ANALYTICS/PUBLIC/PRODUCT_EVENTS"));
        expected.put("Clicks", List.of("athena/eu-west-1/AwsDataCatalog/weblogs/clicks"));
        // Large Orders reads another table of the same dataset, so its lineage points at a dataset
        // item instead of a database table.
        expected.put("Large Orders", List.of(SALES + "Orders"));
        expected.put("Budget", List.of("ws-finance.dataset.ds-finance/Budget"));
        // With multi catalog off, the catalog level disappears: SALES_DB for Snowflake, the
        // project for BigQuery and AwsDataCatalog for Athena; lineage between datasets stays the
        // same.
        Map<String, List<String>> singleCatalog = Map.of(
                "Orders", List.of("snowflake/acme.snowflakecomputing.com:443/PUBLIC/ORDERS"),
                "Web Sessions", List.of("bigquery/web/sessions", "bigquery/web/sessions_daily"),
                "Clicks", List.of("athena/eu-west-1/weblogs/clicks"),
                "Budget", List.of("ws-finance.dataset.ds-finance/Budget"));

        // The same extraction runs once per MULTI_CATALOG_ENABLED value; the second pass checks
        // only the tables listed in singleCatalog.
        for (boolean multiCatalog : List.of(true, false)) {
            try (PowerBiConnector connector = factory.newConnector(settings(api.port(), sharedCache.resolve("powerbi.cache"))
                    .put(DatabaseConfiguration.MULTI_CATALOG_ENABLED, String.valueOf(multiCatalog)), "Power BI")) {
                Map<String, SourceItem> items = extract(connector, "ws-sales.report.r-sales");
                (multiCatalog ? expected : singleCatalog).forEach((table, references) ->
                        assertEquals(references, lineage(items, SALES + table), table));
            }
        }
    }

    @Test
    void extractsFromTheCacheWithinItsTimeToLiveAndReloadsItOnInventory() throws IOException {
        // The cache lives in the per-test folder, so no other test has filled it.
        Path cache = folder.resolve("powerbi.cache");
        // Its own server, because the test stops it to prove that extraction reads the cache.
        PowerBiApiServer ownApi = PowerBiApiServer.start(0, TENANT);
        try (PowerBiConnector connector = factory.newConnector(settings(ownApi.port(), cache), "Power BI")) {
            // The inventory loads the tenant from the API and writes the cache file.
            assertEquals(4, inventory(connector).size());
        }
        // From here on the API is unreachable, so data can only come from the cache.
        ownApi.stop();

        // fresh keeps the default time to live; expired sets PT0S, so the cache file already
        // counts as outdated and must be loaded again from the stopped API.
        try (PowerBiConnector fresh = factory.newConnector(settings(ownApi.port(), cache), "Power BI");
             PowerBiConnector expired = factory.newConnector(settings(ownApi.port(), cache).put(PowerBiConfiguration.CACHE_TTL, "PT0S"), "Power BI")) {
            assertEquals(27, extract(fresh, "ws-sales.report.r-sales").size());
            // With the cache outdated and the API down, extraction yields no items instead of
            // throwing.
            assertTrue(extract(expired, "ws-sales.report.r-sales").isEmpty());
        }

        // Adds a workspace holding one report, so a reloaded tenant can be told apart from the
        // cached one.
        ObjectNode tenant = (ObjectNode) json.readTree(TENANT.toFile());
        ((ArrayNode) tenant.get("workspaces")).addObject().put("id", "ws-new").put("name", "New").put("type", "Workspace")
                .putArray("reports").addObject().put("id", "r-new").put("name", "Fresh Report");
        PowerBiApiServer newApi = PowerBiApiServer.start(0, Files.write(folder.resolve("new.json"), json.writeValueAsBytes(tenant)));
        try (PowerBiConnector connector = factory.newConnector(settings(newApi.port(), cache), "Power BI")) {
            // The new report appears although the cache file is still within its time to live: the
            // inventory loads the tenant again from the API instead of reusing the file.
            assertEquals("New/Fresh Report", inventory(connector).get("ws-new.report.r-new"));
        } finally {
            newApi.stop();
        }
    }

    @Test
    void closesWithoutLoadingTheCache() throws IOException {
        int closedPort;
        // Binding to port 0 and closing the socket at once gives a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Path cache = folder.resolve("unused.cache");
        // The connector is built and closed without a single inventory or extraction call.
        factory.newConnector(settings(closedPort, cache), "Power BI").close();
        // No cache file exists, so neither building nor closing the connector loads the cache or
        // contacts the API.
        assertFalse(Files.exists(cache));
    }

    private static PropertyValueMap settings(int port, Path cache) {
        // The API endpoint and the OAuth token endpoint both point at the same local server; multi
        // catalog is on unless a test puts another value.
        return PropertyValueMap.create()
                .put(RestClientConfiguration.API_ENDPOINT, "http://127.0.0.1:" + port)
                .put(OAuth2Configuration.OAUTH_ENDPOINT, "http://127.0.0.1:" + port + "/tenant/oauth2/v2.0/token")
                .put(OAuth2Configuration.CLIENT_ID, "scanner")
                .put(OAuth2Configuration.CLIENT_SECRET, "secret")
                .put(PowerBiConfiguration.CACHE_PATH, cache.toString())
                .put(PowerBiConfiguration.DSN_CONFIGURATION, DSN)
                .put(DatabaseConfiguration.MULTI_CATALOG_ENABLED, "true");
    }

    private static Map<String, String> inventory(PowerBiConnector connector) {
        List<SourcePath> paths = new ArrayList<>();
        connector.doInventory().forEachRemaining(paths::add);
        // Collectors.toMap throws on duplicate keys, so a report listed twice fails the test.
        return paths.stream().collect(Collectors.toMap(path -> path.path().escapedValue(), SourcePath::name));
    }

    private static Map<String, SourceItem> extract(PowerBiConnector connector, String path) {
        List<SourceItem> items = new ArrayList<>();
        connector.doExtractItems(ZeePaths.parse(path)).forEach(items::add);
        // Keyed by native path; two items with the same path also make toMap throw.
        return items.stream().collect(Collectors.toMap(item -> item.nativePath().escapedValue(), Function.identity()));
    }

    private static List<String> lineage(Map<String, SourceItem> items, String dataset) {
        // The input references of the dataset's transformation, sorted so that the order in which
        // the connector returns them does not matter.
        return items.get("transformation/" + dataset).itemReferenceIn().stream()
                .map(reference -> reference.path().escapedValue()).sorted().collect(Collectors.toList());
    }
}
