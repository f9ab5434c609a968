/*
 * Declares the string-valued connection settings the PowerBI connector reads: the tenant, cache
 * file location and lifetime, DSN configuration and a contact role filter. Each is built once as a
 * shared constant from a fixed UUID, a dotted configuration key and a display label.
 */
package almero.connector.powerbi;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * Holds only static constants and is never instantiated for state, so every caller shares the same
 * property objects.
 */
public final class PowerBiConfiguration {

    public static final StringSourceConnectionConfigurationProperty POWER_BI_TENANT =
        ConnectorBuilders.stringConfig(UUID.fromString("b82e1ef2-05ce-4a21-9741-f2ad5ae6ac6a"), ConfigPropertyKey.of("connection.tenant"), "PowerBI Tenant");
    public static final StringSourceConnectionConfigurationProperty CACHE_PATH =
        ConnectorBuilders.stringConfig(UUID.fromString("8b834f2b-5021-4fc5-bf75-1e5159331b16"), ConfigPropertyKey.of("cache.path"), "Cache File Path");
    /**
     * Kept as a plain string like the other settings; nothing here parses it into a duration or
     * checks its range.
     */
    public static final StringSourceConnectionConfigurationProperty CACHE_TTL =
        ConnectorBuilders.stringConfig(UUID.fromString("85b5273c-71a0-4679-a709-a8d4a7c43686"), ConfigPropertyKey.of("cache.ttl"), "Cache TTL");
    public static final StringSourceConnectionConfigurationProperty DSN_CONFIGURATION =
        ConnectorBuilders.stringConfig(UUID.fromString("e2e68e22-6f6e-4a8b-9178-bef2b4db5dca"), ConfigPropertyKey.of("dsn.configuration"), "DSN Configuration");
    public static final StringSourceConnectionConfigurationProperty CONTACT_ROLE_FILTER =
        ConnectorBuilders.stringConfig(UUID.fromString("b73f46d1-e5ff-459e-bc35-7c6331acbdb7"), ConfigPropertyKey.of("contact.role_filter"), "Contact Role Filter");
}
