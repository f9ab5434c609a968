/*
 * Turns the tables listed in an Expression into item references, one per table and in list order.
 * For each table it builds a full DbTable from the expression's connection details plus the
 * table's own schema and name, then passes it to a DbReferenceFactory together with the
 * multi-catalog flag. Closing this object closes the factory, so it owns that factory's lifetime.
 */
package almero.connector.powerbi.utils;

import java.io.Closeable;
import java.util.List;
import java.util.stream.Collectors;

import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.db.DbTable;
import almero.connector.commons.util.StringUtil;
import almero.connector.source.InternItemReference;

public class InternItemReferenceUtil implements Closeable {

    final boolean multiCatalogEnabled;
    final DbReferenceFactory dbReferenceFactory;


    public InternItemReferenceUtil(boolean multiCatalogEnabled, DbReferenceFactory dbReferenceFactory) {
        this.multiCatalogEnabled = multiCatalogEnabled;
        this.dbReferenceFactory = dbReferenceFactory;
    }

    public static InternItemReferenceUtil of(boolean multiCatalogEnabled, DbReferenceFactory dbReferenceFactory) {
        return new InternItemReferenceUtil(multiCatalogEnabled, dbReferenceFactory);
    }

    /**
     * A non-empty region id becomes a one-element prefix list, otherwise the prefix is null. The
     * database comes from StringUtil.defaultTo applied to the table's database and the
     * expression's database.
     */
    public List<InternItemReference> toInternItemReferences(Expression expression) {
        return expression.getDbTables().stream()
                .map(dbTable -> dbReferenceFactory.itemReference(
                        DbTable.builder(expression.getDbEngine())
                                .host(expression.getHost())
                                .port(expression.getPort())
                                .prefix(StringUtil.nonEmpty(expression.getRegionId()) ? List.of(expression.getRegionId()) : null)
                                .database(StringUtil.defaultTo(dbTable.database(), expression.getDatabase()))
                                .schema(dbTable.schema())
                                .table(dbTable.table())
                                .build(),
                        multiCatalogEnabled))
                .collect(Collectors.toList());
    }

    @Override
    public void close() {
        dbReferenceFactory.close();
    }
}
