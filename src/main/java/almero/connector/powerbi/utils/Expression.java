/*
 * Holds what was parsed from one data-source expression: the raw text, the database engine,
 * connection details (region, host, port, database), the tables it reads, and the workspace,
 * dataset and table it belongs to. Instances are made only from the nested Builder, whose fields
 * the constructor copies one by one, and are read back through getters. Turning the expression
 * into item references is handed to a mapper function given to the builder. That mapper receives
 * the finished Expression itself, so it can read every getter.
 */
package almero.connector.powerbi.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.db.DbEngine;
import almero.connector.commons.db.DbTable;
import almero.connector.commons.util.StringUtil;
import almero.connector.source.InternItemReference;

public class Expression {
    /**
     * Only getRawExpression reads this; equals, hashCode and toString leave it out, so two
     * instances that differ only in raw text compare equal.
     */
    private final String rawExpression;
    private final DbEngine dbEngine;
    private final String regionId;
    private final String host;
    private final int port;
    private final String database;
    /**
     * This is the builder's own list, not a copy, so tables added to the same Builder after
     * build() also appear in every Expression it already built.
     */
    private final List<DbTable> dbTables;
    private final String workspaceId;
    private final String datasetId;
    private final String tableName;
    private final Function<Expression, List<InternItemReference>> toInternItemReferences;

    public Expression(Builder builder) {
        this.rawExpression = builder.rawExpression;
        this.dbEngine = builder.dbEngine;
        this.regionId = builder.regionId;
        this.host = builder.host;
        this.port = builder.port;
        this.database = builder.database;
        this.dbTables = builder.dbTables;
        this.workspaceId = builder.workspaceId;
        this.datasetId = builder.datasetId;
        this.tableName = builder.tableName;
        this.toInternItemReferences = builder.toInternItemReferences;
    }

    public String getRawExpression() {
        return rawExpression;
    }

    public DbEngine getDbEngine() {
        return dbEngine;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    @NotNull
    public List<DbTable> getDbTables() {
        return dbTables;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Applies the mapper to this instance. With no mapper set, the result is an empty immutable
     * list rather than null, so callers can iterate without a null check.
     */
    public List<InternItemReference> toInternItemReferences() {
        return toInternItemReferences != null ? toInternItemReferences.apply(this) : List.of();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so an instance of a subclass never equals a plain
        // Expression.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Expression that = (Expression) o;
        // The mapper is compared with its own equals, so two expressions given different lambda
        // instances are unequal even when every other field matches.
        return dbEngine == that.dbEngine
                && Objects.equals(regionId, that.regionId)
                && Objects.equals(host, that.host)
                && Objects.equals(port, that.port)
                && Objects.equals(database, that.database)
                && Objects.equals(dbTables, that.dbTables)
                && Objects.equals(workspaceId, that.workspaceId)
                && Objects.equals(datasetId, that.datasetId)
                && Objects.equals(tableName, that.tableName)
                && Objects.equals(toInternItemReferences, that.toInternItemReferences);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(dbEngine, regionId, host, port, database, dbTables, workspaceId, datasetId, tableName, toInternItemReferences);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Expression.class.getSimpleName() + "[", "]")
                .add("dbEngine=" + dbEngine)
                .add("regionId='" + regionId + "'")
                .add("host='" + host + "'")
                .add("port='" + port + "'")
                .add("database='" + database + "'")
                .add("dbTables=" + dbTables)
                .add("workspaceId='" + workspaceId + "'")
                .add("datasetId='" + datasetId + "'")
                .add("tableName='" + tableName + "'")
                .add("toInternItemReferences=" + toInternItemReferences)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String rawExpression;
        /**
         * Defaults to UNKNOWN, so building without calling withDbEngine gives UNKNOWN rather than
         * null.
         */
        private DbEngine dbEngine = DbEngine.UNKNOWN;
        private String regionId;
        private String host;
        /**
         * Stays 0 when withPort is never called.
         */
        private int port;
        private String database;
        private final List<DbTable> dbTables = new ArrayList<>();
        private String workspaceId;
        private String datasetId;
        private String tableName;
        private Function<Expression, List<InternItemReference>> toInternItemReferences;

        public Builder withRawExpression(String rawExpression) {
            this.rawExpression = rawExpression;
            return this;
        }

        public Builder withDbEngine(DbEngine dbEngine) {
            this.dbEngine = dbEngine;
            return this;
        }

        /**
         * Lets code read back the engine chosen so far while the builder is still being filled.
         */
        public DbEngine getDbEngine() {
            return dbEngine;
        }

        public Builder withRegionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder withHost(String host) {
            // Host strings that StringUtil.nonEmpty rejects are stored as null, so later checks
            // only need to test for null.
            this.host = StringUtil.nonEmpty(host) ? host : null;
            return this;
        }

        public Builder withPort(int port) {
            this.port = port;
            return this;
        }

        public Builder withDatabase(String database) {
            this.database = StringUtil.nonEmpty(database) ? database : null;
            return this;
        }

        public String getDatabase() {
            return database;
        }

        /**
         * Appends to any tables already added rather than replacing them; a null list makes addAll
         * throw NullPointerException.
         */
        public Builder withDbTables(List<DbTable> dbTables) {
            this.dbTables.addAll(dbTables);
            return this;
        }

        public Builder withDbTable(DbTable dbTable) {
            this.dbTables.add(dbTable);
            return this;
        }

        public Builder withDatasetId(String datasetId) {
            this.datasetId = datasetId;
            return this;
        }

        public Builder withWorkspaceId(String workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public Builder withTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        /**
         * The function receives the built Expression when toInternItemReferences is called, and
         * InternItemReferenceUtil::toInternItemReferences has a matching signature.
         */
        public Builder withInternItemReferenceMapper(Function<Expression, List<InternItemReference>> toInternItemReferences) {
            this.toInternItemReferences = toInternItemReferences;
            return this;
        }

        /**
         * Each call makes a new Expression, but all of them share this builder's table list.
         */
        public Expression build() {
            return new Expression(this);
        }
    }
}
