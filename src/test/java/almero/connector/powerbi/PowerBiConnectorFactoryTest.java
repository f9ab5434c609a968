/*
 * Checks PowerBiConnectorFactory on its own, without calling any API: the configuration form it
 * describes, the settings it accepts to build a PowerBiConnector, and the settings it refuses.
 * Each test starts from credentials(), usually extended by settings() with a tenant and a cache
 * path inside the per-test temporary folder, and passes the map to newConnector. Refusals go
 * through assertRefused, which compares the property carried by the thrown
 * ConnectorConfigurationException. The scanner home system property, which one test sets, is
 * cleared after every test.
 */
package almero.connector.powerbi;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.powerbi.utils.PowerBiMetadata;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.spi.SourceConnectorConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PowerBiConnectorFactoryTest {

    /**
     * Inline DSN configuration, a JSON array with one Athena entry; the same text is also written
     * to a file to test the URI form of the setting.
     */
    private static final String DSN = "[{\"name\":\"Athena DSN\",\"engine\":\"athena\",\"awsRegion\":\"eu-west-1\"}]";

    private final PowerBiConnectorFactory factory = new PowerBiConnectorFactory();

    /**
     * JUnit gives each test a new directory, so the cache, the DSN file and the scanner home of
     * one test never meet those of another.
     */
    @TempDir
    Path folder;

    @AfterEach
    void clearScannerHome() {
        // Without this, the property set by putsTheDefaultCacheUnderTheScannerHome would stay set
        // for later tests, and refusesBadSettings, which expects a missing cache path to be
        // refused, could find a default cache instead.
        System.clearProperty("almero.scanner.home");
    }

    @Test
    void describesTheConnectorAndItsForm() {
        SourceConnectorConfiguration configuration = factory.configuration();

        assertEquals("powerbi", configuration.id().name());
        assertEquals("visualization", configuration.connectorType().name());
        assertEquals(PowerBiConnector.class, configuration.connectorClass());
        assertEquals("visualization", configuration.itemCode());
        assertEquals("Parameters", configuration.dataStorageForm().label());
        List<SourceConnectorConfiguration.Section> sections = configuration.dataStorageForm().sections();
        assertEquals(List.of("Connection", "Proxy"), sections.stream().map(SourceConnectorConfiguration.Section::label).collect(Collectors.toList()));
        // Keys are compared as an ordered list, so moving a property within the Connection section
        // breaks this test.
        assertEquals(List.of("api.endpoint", "oauth.client_id", "oauth.endpoint", "oauth.scope", "oauth.client_secret",
                        "multi_catalog.enabled", "connection.tenant", "cache.path", "cache.ttl", "dsn.configuration",
                        "contact.role_filter", "filter"),
                sections.get(0).properties().stream().map(property -> property.key().value()).collect(Collectors.toList()));
        // Fifteen technical metadata keys are declared in all; only two of them are checked by
        // name.
        assertEquals(15, configuration.technicalMetadata().size());
        assertTrue(configuration.technicalMetadata().containsAll(List.of(PowerBiMetadata.REPORT_URL, PowerBiMetadata.POWER_QUERY)));
    }

    @Test
    void createsAConnectorFromGoodSettings() throws Exception {
        Path dsnFile = Files.writeString(folder.resolve("dsn.json"), DSN);
        PropertyValueMap settings = settings()
                .put(PowerBiConfiguration.CACHE_TTL, "PT1H")
                .put(PowerBiConfiguration.CONTACT_ROLE_FILTER, "role = 'Owner' OR role = 'ReadWrite'")
                .put(FilterConfiguration.filterConf(), "workspace = 'Sales' AND NOT report ~ 'Draft.*'");

        // Three forms of the DSN setting must all be accepted: inline JSON, a file URI, and an
        // empty string.
        for (String dsn : List.of(DSN, dsnFile.toUri().toString(), "")) {
            // Try-with-resources closes each connector before the next form is tried.
            try (PowerBiConnector connector = factory.newConnector(settings.put(PowerBiConfiguration.DSN_CONFIGURATION, dsn), "Power BI")) {
                assertNotNull(connector);
            }
        }
        // A URI to a file that does not exist fails with UncheckedIOException, not
        // ConnectorConfigurationException, so the failed read surfaces as an I/O error.
        assertThrows(UncheckedIOException.class, () -> factory.newConnector(
                settings.put(PowerBiConfiguration.DSN_CONFIGURATION, folder.resolve("missing.json").toUri().toString()), "Power BI"));
    }

    @Test
    void putsTheDefaultCacheUnderTheScannerHome() {
        // No cache path is given below, so the factory must take its default location from this
        // property.
        System.setProperty("almero.scanner.home", folder.toString());

        try (PowerBiConnector connector = factory.newConnector(credentials().put(PowerBiConfiguration.POWER_BI_TENANT, "tenant"), "Réseau Power BI")) {
            assertNotNull(connector);
        }
        // The default cache location is a directory named cache under the scanner home, and it
        // already exists once the connector is built.
        assertTrue(Files.isDirectory(folder.resolve("cache")));
    }

    @Test
    void refusesBadSettings() {
        // An incomplete role filter expression is refused and names the contact role filter
        // property.
        assertRefused(settings().put(PowerBiConfiguration.CONTACT_ROLE_FILTER, "role = "), PowerBiConfiguration.CONTACT_ROLE_FILTER);
        // A filter on a field the connector does not know, and below a regular expression that
        // does not compile, are both refused and name the filter property.
        assertRefused(settings().put(FilterConfiguration.filterConf(), "owner = 'me'"), FilterConfiguration.filterConf());
        assertRefused(settings().put(FilterConfiguration.filterConf(), "report ~ '('"), FilterConfiguration.filterConf());
        // Tenant set but neither a cache path nor a scanner home: the cache path is named.
        assertRefused(credentials().put(PowerBiConfiguration.POWER_BI_TENANT, "tenant"), PowerBiConfiguration.CACHE_PATH);
        // An endpoint without a scheme, and below a missing tenant, are refused without naming any
        // property.
        assertRefused(settings().put(RestClientConfiguration.API_ENDPOINT, "api.powerbi.com"), null);
        assertRefused(credentials().put(PowerBiConfiguration.CACHE_PATH, folder.resolve("powerbi.cache").toString()), null);
    }

    private void assertRefused(PropertyValueMap settings, StringSourceConnectionConfigurationProperty property) {
        // A null expected property means the exception must carry no property at all.
        ConnectorConfigurationException e = assertThrows(ConnectorConfigurationException.class, () -> factory.newConnector(settings, "Power BI"));
        assertEquals(property, e.property());
    }

    private PropertyValueMap settings() {
        // Smallest set of settings the factory accepts; a new map is built on each call.
        return credentials()
                .put(PowerBiConfiguration.POWER_BI_TENANT, "tenant")
                .put(PowerBiConfiguration.CACHE_PATH, folder.resolve("powerbi.cache").toString());
    }

    private static PropertyValueMap credentials() {
        // Static because, unlike settings(), it does not need the temporary folder.
        return PropertyValueMap.create()
                .put(OAuth2Configuration.CLIENT_ID, "client")
                .put(OAuth2Configuration.CLIENT_SECRET, "secret");
    }
}
