// Stand-in for the data-catalog scanner, the host that loads the connector plug-in, which is not rebuilt here: it does
// the host's part and no more.
package almero.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.pf4j.DefaultPluginManager;

import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.JDatasetCollect;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.SourceTechnicalMetadata;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.spi.SourceConnectorConfiguration;

/**
 * Finds the connector factory through pf4j, reads a properties file into the properties of the form the factory
 * describes, creates the connector, prints the inventory and each item extracted, and closes the connector.
 * Usage: {@code Scanner <settings.properties> [connection name]}.
 */
public final class Scanner {

    public static void main(String[] args) throws IOException {
        List<JConnectorFactory> factories = new DefaultPluginManager().getExtensions(JConnectorFactory.class);
        if (factories.isEmpty()) {
            throw new IllegalStateException("No connector factory found in the extension index");
        }
        JConnectorFactory factory = factories.get(0);
        SourceConnectorConfiguration configuration = factory.configuration();

        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(reader);
        }
        PropertyValueMap values = PropertyValueMap.create();
        for (SourceConnectorConfiguration.Section section : configuration.dataStorageForm().sections()) {
            for (StringSourceConnectionConfigurationProperty property : section.properties()) {
                values = values.put(property, settings.getProperty(property.key().value()));
            }
        }

        try (JDatasetCollect connector = factory.newConnector(values, args.length > 1 ? args[1] : "Power BI")) {
            List<SourcePath> paths = new ArrayList<>();
            connector.doInventory().forEachRemaining(paths::add);
            System.out.println("Inventory: " + paths.size() + " item(s)");
            paths.forEach(path -> System.out.println("  " + path.name() + "  [" + path.path().escapedValue() + "]"));
            for (SourcePath path : paths) {
                System.out.println();
                System.out.println("=== " + path.name());
                for (SourceItem item : connector.doExtractItems(path.path())) {
                    print(configuration, item);
                }
            }
        }
    }

    private static void print(SourceConnectorConfiguration configuration, SourceItem item) {
        System.out.println("- " + item.kind() + " '" + item.name() + "'  [" + item.nativePath().escapedValue() + "]");
        printIf("description", item.description());
        printIf("markdown description", item.markdownDescription());
        for (SourceTechnicalMetadata<?> metadata : configuration.technicalMetadata()) {
            item.technicalMetadata().get(metadata).ifPresent(value -> System.out.println("    " + metadata.label() + ": " + value));
        }
        if (item instanceof SourceDataset) {
            ((SourceDataset) item).fields().forEach(field -> System.out.println("    field " + field));
        }
        item.itemReferenceIn().forEach(reference -> System.out.println("    lineage in:  " + reference.path().escapedValue()));
        item.itemReferenceOut().forEach(reference -> System.out.println("    lineage out: " + reference.path().escapedValue()));
        item.embeddedDatasets().forEach(dataset -> System.out.println("    embedded dataset: " + dataset));
        item.contactRelations().forEach(contact -> System.out.println("    contact " + contact));
    }

    private static void printIf(String label, String value) {
        if (value != null && !value.isEmpty()) {
            System.out.println("    " + label + ": " + value.replace("\n", "\n      "));
        }
    }
}
