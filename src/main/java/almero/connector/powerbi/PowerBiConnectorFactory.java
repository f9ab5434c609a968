/*
 * Registers a Power BI source connector as a plugin extension. It describes the connector's
 * configuration form and technical metadata, and builds connector instances from user-supplied
 * property values. newConnector assembles a cache configuration, an OAuth2-authenticated REST
 * client behind a configurable proxy, a DSN map parsed from JSON, and a set of connection parsers
 * that feed an ExpressionParser. It then passes these, with contact and visualization filters, to
 * PowerBiConnector. Cache and REST client configuration errors are logged and rethrown as
 * ConnectorConfigurationException, and the default cache location depends on the
 * almero.scanner.home system property.
 */
package almero.connector.powerbi;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.pf4j.Extension;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.cache.InvalidCacheConfigException;
import almero.connector.commons.cache.ZeeCacheConfig;
import almero.connector.commons.configuration.DatabaseConfiguration;
import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.proxy.ProxyCommonConfiguration;
import almero.connector.commons.util.StringUtil;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.powerbi.api.PowerBiClient;
import almero.connector.powerbi.filters.ContactFilter;
import almero.connector.powerbi.filters.VisualizationFilter;
import almero.connector.powerbi.utils.Dsn;
import almero.connector.powerbi.utils.ExpressionParser;
import almero.connector.powerbi.utils.InternItemReferenceUtil;
import almero.connector.powerbi.utils.PowerBiMetadata;
import almero.connector.powerbi.utils.connection.AthenaConnection;
import almero.connector.powerbi.utils.connection.BigQueryConnection;
import almero.connector.powerbi.utils.connection.ConnectionParser;
import almero.connector.powerbi.utils.connection.DenodoConnection;
import almero.connector.powerbi.utils.connection.OdbcQueryConnection;
import almero.connector.powerbi.utils.connection.OracleConnection;
import almero.connector.powerbi.utils.connection.RedshiftConnection;
import almero.connector.powerbi.utils.connection.SapBwConnection;
import almero.connector.powerbi.utils.connection.SnowflakeConnection;
import almero.connector.powerbi.utils.connection.SqlServerConnection;
import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.spi.SourceConnectorConfiguration;

/**
 * PF4J discovers and instantiates this factory through the annotation; the class itself declares
 * only static fields, so each newConnector call builds its own object graph.
 */
@Extension
public class PowerBiConnectorFactory extends JConnectorFactory {

    /**
     * Used both to identify the connector in its configuration description and as the connector
     * name given to DbReferenceFactory.
     */
    private static final ConnectorId CONNECTOR_ID = new ConnectorId("powerbi");

    public static final String DEFAULT_POWERBI_API_ENDPOINT = "https://api.powerbi.com";
    public static final String DEFAULT_LOGIN_API_ENDPOINT = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
    public static final String DEFAULT_LOGIN_SCOPE = "https://analysis.windows.net/powerbi/api/.default";

    private static final SimpleLogger log = SimpleLogger.of(PowerBiConnectorFactory.class);
    /**
     * Matches runs of Unicode combining marks, which NFD decomposition splits off from accented
     * letters so they can be removed.
     */
    private static final Pattern DIACRITICS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    @Override
    public SourceConnectorConfiguration configuration() {
        // Declarative description of the connector: one property form with a connection section
        // and the shared proxy section, the technical metadata keys it can report, and the item
        // code; the form UUID is a literal, so it is identical on every call.
        return ConnectorBuilders.sourceConnectorConfiguration(CONNECTOR_ID)
                .connectorType(ConnectorType.visualization())
                .connectorClass(PowerBiConnector.class)
                .dataStorageForm(ConnectorBuilders.sourcePropertyForm(UUID.fromString("e117c9e6-7976-4c39-855f-01826b6eaef2"))
                        .label("Parameters")
                        .section(ConnectorBuilders.sourceSection("Connection")
                                .property(RestClientConfiguration.API_ENDPOINT)
                                .property(OAuth2Configuration.CLIENT_ID)
                                .property(OAuth2Configuration.OAUTH_ENDPOINT)
                                .property(OAuth2Configuration.SCOPE)
                                .property(OAuth2Configuration.CLIENT_SECRET)
                                .property(DatabaseConfiguration.MULTI_CATALOG_ENABLED)
                                .property(PowerBiConfiguration.POWER_BI_TENANT)
                                .property(PowerBiConfiguration.CACHE_PATH)
                                .property(PowerBiConfiguration.CACHE_TTL)
                                .property(PowerBiConfiguration.DSN_CONFIGURATION)
                                .property(PowerBiConfiguration.CONTACT_ROLE_FILTER)
                                .property(FilterConfiguration.filterConf())
                                .build())
                        .section(ProxyCommonConfiguration.section())
                        .build())
                .technicalMetadata(PowerBiMetadata.WORKSPACE_URL)
                .technicalMetadata(PowerBiMetadata.REPORT_URL)
                .technicalMetadata(PowerBiMetadata.REPORT_TYPE)
                .technicalMetadata(PowerBiMetadata.SEMANTIC_MODEL_URL)
                .technicalMetadata(PowerBiMetadata.APPLICATION_URL)
                .technicalMetadata(PowerBiMetadata.SOURCE_SERVER_NAME)
                .technicalMetadata(PowerBiMetadata.ENDORSEMENT)
                .technicalMetadata(PowerBiMetadata.CERTIFIED_BY)
                .technicalMetadata(PowerBiMetadata.CREATED_BY)
                .technicalMetadata(PowerBiMetadata.CREATION_DATE)
                .technicalMetadata(PowerBiMetadata.MODIFIED_BY)
                .technicalMetadata(PowerBiMetadata.MODIFIED_DATE)
                .technicalMetadata(PowerBiMetadata.PAGE_LIST)
                .technicalMetadata(PowerBiMetadata.EXPRESSION)
                .technicalMetadata(PowerBiMetadata.POWER_QUERY)
                .itemCode("visualization")
                .build();
    }

    @Override
    public PowerBiConnector newConnector(PropertyValueMap configuration, String name) {
        // One tracing context per connector name; it is attached to every log entry below and
        // handed to the REST client, the filters and getDefaultCache.
        final TracingContext ctx = TracingContext.newConnector(name);
        log.entry("powerbi_new_connector").context(ctx).info();
        try {
            // TTL values go through Duration.parse, so they must use ISO-8601 form, e.g. "PT12H"
            // for twelve hours; an unparsable value raises DateTimeParseException, which neither
            // catch block below handles. orElseGet means getDefaultCache runs only when no cache
            // path is configured.
            final ZeeCacheConfig cacheConfig = ZeeCacheConfig
                .builder()
                .path(configuration.get(PowerBiConfiguration.CACHE_PATH)
                    .map(value -> Paths.get(value))
                    .orElseGet(() -> getDefaultCache(ctx, name)))
                .timeToLive(configuration.get(PowerBiConfiguration.CACHE_TTL)
                    .map(Duration::parse)
                    .orElse(Duration.ofHours(23)))
                .build();

            // When no tenant is configured, null is passed to the auth handler as its endpoint.
            final URI defaultLoginApiEndpoint = configuration.get(PowerBiConfiguration.POWER_BI_TENANT)
                .map(tenant -> URI.create(String.format(DEFAULT_LOGIN_API_ENDPOINT, tenant)))
                .orElse(null);
            final OAuth2AuthHandler authHandler = OAuth2AuthHandler.builder()
                .scope(DEFAULT_LOGIN_SCOPE)
                .endpoint(defaultLoginApiEndpoint)
                .configuration(configuration)
                .build();
            // The client's base endpoint defaults to the public Power BI API, and the proxy is
            // built from the same property map as the client and auth handler.
            final RestClient restClient = RestClient.builder(ctx, "powerbi")
                .endpoint(DEFAULT_POWERBI_API_ENDPOINT)
                .configuration(configuration)
                .authHandler(authHandler)
                .proxy(Proxy.builder()
                    .configuration(configuration)
                    .build())
                .build();

            // Parses the DSN list and indexes it by name; an absent or blank property yields an
            // empty map. The merge function rejects duplicates, so two entries named "sales" throw
            // "Duplicate DSN name: sales", which propagates directly because neither catch block
            // handles ConnectorConfigurationException.
            final Map<String, Dsn> dsnConfiguration = fromJson(configuration, PowerBiConfiguration.DSN_CONFIGURATION, new TypeReference<List<Dsn>>() {})
                .orElse(List.of())
                .stream()
                .collect(Collectors.toMap(Dsn::getName, Function.identity(), (first, second) -> {
                    throw new ConnectorConfigurationException(PowerBiConfiguration.DSN_CONFIGURATION, "Duplicate DSN name: " + first.getName(), null);
                }));

            final PowerBiClient client = new PowerBiClient(restClient);
            // The same repository instance is shared by the expression parser and the connector,
            // so both go through one cache.
            final PowerBiRepository powerBiRepository = new PowerBiRepository(cacheConfig, client);
            final DbReferenceFactory dbReferenceFactory = new DbReferenceFactory(CONNECTOR_ID.name(), name);
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
            // so a misspelled flag silently disables multi-catalog references.
            final ExpressionParser expressionParser = new ExpressionParser(
                getConnectionParsers(InternItemReferenceUtil.of(configuration.get(DatabaseConfiguration.MULTI_CATALOG_ENABLED)
                    .map(Boolean::parseBoolean)
                    .orElse(false), dbReferenceFactory), dsnConfiguration),
                powerBiRepository);

            final ContactFilter contactFilter = ContactFilter.of(ctx, configuration);
            final VisualizationFilter visualizationFilter = VisualizationFilter.of(ctx, configuration);

            return new PowerBiConnector(name, powerBiRepository, expressionParser, contactFilter, visualizationFilter);
        } catch (InvalidCacheConfigException e) {
            // Every InvalidCacheConfigException, including one raised by getDefaultCache, is
            // reported against the CACHE_PATH property, with the original message logged as the
            // cause.
            throw log.entry("powerbi_invalid_cache_config")
                .context(ctx)
                .with("cause", e.getMessage())
                .exception(e, (m, c) -> new ConnectorConfigurationException(PowerBiConfiguration.CACHE_PATH, m, e));
        } catch (RestClientConfigException e) {
            // REST client configuration errors are logged and converted through the
            // ConnectorConfigurationException constructor reference without naming a specific
            // property.
            throw log.entry("powerbi_invalid_rest_client_config")
                .context(ctx)
                .exception(ConnectorConfigurationException::new);
        }
    }

    /**
     * Set.of gives an immutable set with unspecified iteration order, so callers cannot rely on
     * the order in which parsers are tried. Only the Denodo, ODBC and Athena parsers receive the
     * DSN map, and the SAP BW parser takes neither argument.
     */
    private Set<ConnectionParser> getConnectionParsers(InternItemReferenceUtil internItemReferenceUtil, Map<String, Dsn> dsnMap) {
        return Set.of(
            SnowflakeConnection.of(internItemReferenceUtil),
            BigQueryConnection.of(internItemReferenceUtil),
            SqlServerConnection.of(internItemReferenceUtil),
            OracleConnection.of(internItemReferenceUtil),
            RedshiftConnection.of(internItemReferenceUtil),
            SapBwConnection.of(),
            DenodoConnection.of(internItemReferenceUtil, dsnMap),
            OdbcQueryConnection.of(internItemReferenceUtil, dsnMap),
            AthenaConnection.of(internItemReferenceUtil, dsnMap)
        );
    }

    /**
     * Builds the cache file path used when CACHE_PATH is not configured, creating the cache folder
     * under the scanner home as a side effect.
     */
    private Path getDefaultCache(TracingContext ctx, String connectionName) {

        // Read from a JVM system property, not the process environment.
        final String scannerHome = System.getProperty("almero.scanner.home");

        if (StringUtil.nonEmpty(scannerHome)) {
            log.entry("powerbi_new_connector_default_cache")
                .context(ctx)
                .with("scanner_home", scannerHome)
                .debug();
            final Path cacheFolder = Path.of(scannerHome, "cache");
            try {
                // createDirectories does nothing if the folder already exists; any I/O failure
                // becomes InvalidCacheConfigException, which newConnector maps to a configuration
                // error.
                Files.createDirectories(cacheFolder);
            } catch (IOException e) {
                throw new InvalidCacheConfigException("Cannot create default cache folder at : " + cacheFolder, e);
            }
            final String nfdNormalizedString = Normalizer.normalize(connectionName.replace(" ", "_"), Normalizer.Form.NFD);
            log.entry("powerbi_new_connector_default_cache_name")
                .context(ctx)
                .with("cache_name", nfdNormalizedString)
                .debug();
            // Strip the diacritics left as combining marks by the NFD normalization
            return Paths.get(cacheFolder.toString(), DIACRITICS_PATTERN.matcher(nfdNormalizedString).replaceAll("") + ".cache");
        } else {
            // Without a scanner home there is no fallback location, so a connector with no
            // explicit cache path cannot be created.
            throw log.entry("powerbi_new_connector_default_cache_no_scanner_home")
                .context(ctx)
                .body("Environment variable 'almero.scanner.home' is not set, please use launch script in the bin folder or add the variable in your launcher.")
                .exception(InvalidCacheConfigException::new);
        }
    }

    /**
     * Reads a JSON-valued property either inline or from a URL. The value is trimmed first, so "
     * file:/opt/dsn.json " is read from that file, while "[{...}]" is parsed directly; an absent
     * or blank value yields an empty Optional.
     */
    private <T> Optional<T> fromJson(PropertyValueMap configuration,
                                     StringSourceConnectionConfigurationProperty property,
                                     TypeReference<T> typeRef) {

        return configuration.get(property)
            .map(String::trim)
            .map(value -> {
                if (value.isEmpty()) {
                    // Returning null from Optional.map produces an empty Optional, so a blank
                    // value is treated the same as an absent one.
                    return null;
                }
                // Only the "file:" prefix triggers URL loading; any other scheme is handed to the
                // JSON parser as inline text.
                if (value.startsWith("file:")) {
                    try {
                        return JsonMapper.of().readUrl(new URL(value), typeRef);
                    } catch (MalformedURLException e) {
                        // A malformed URL is reported against the property being read, so
                        // DSN_CONFIGURATION errors point at that field.
                        throw new ConnectorConfigurationException(property, "Invalid URI syntax " + e.getMessage(), e);
                    }
                }
                return JsonMapper.of().readValue(value, typeRef);
            });
    }
}
