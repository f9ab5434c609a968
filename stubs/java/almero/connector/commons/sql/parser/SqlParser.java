// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.sql.parser;

import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.util.TablesNamesFinder;

import almero.connector.commons.db.DbEngine;
import almero.connector.commons.db.DbTable;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;

/**
 * Finds the tables that SQL reads, with JSqlParser; SQL Server's names may be quoted with square brackets.
 */
public final class SqlParser {

    private static final SimpleLogger log = SimpleLogger.of(SqlParser.class);

    private final DbEngine engine;

    private SqlParser(DbEngine engine) {
        this.engine = engine;
    }

    public static SqlParser of(DbEngine engine) {
        return new SqlParser(engine);
    }

    /**
     * Parses the first statement of the SQL.
     *
     * @throws SqlParserException when the SQL does not parse or holds no statement
     */
    public ParsedStatement parseFirst(TracingContext ctx, String sql) {
        Statements statements;
        try {
            statements = CCJSqlParserUtil.parseStatements(sql, parser -> parser.withSquareBracketQuotation(engine == DbEngine.SQLSERVER));
        } catch (JSQLParserException e) {
            throw log.entry("sql_parser_parse_failure").context(ctx).with("engine", engine).body(sql)
                    .exception(e, SqlParserException::new);
        }
        if (statements == null || statements.isEmpty()) {
            throw log.entry("sql_parser_no_statement").context(ctx).body(sql).exception(SqlParserException::new);
        }
        return new ParsedStatement(new TablesNamesFinder<>().getTables(statements.get(0)).stream()
                .map(this::sourceTable)
                .collect(Collectors.toList()));
    }

    // A name such as db.schema.table, each part maybe quoted, or a whole quoted `db.schema.table`
    private SourceTable sourceTable(String name) {
        String[] parts = name.replaceAll("[`\"\\[\\]]", "").split("\\.");
        int last = parts.length - 1;
        return new SourceTable(engine, last >= 2 ? parts[last - 2] : null, last >= 1 ? parts[last - 1] : null, parts[last]);
    }

    /**
     * What is read from a statement.
     */
    public record ParsedStatement(List<SourceTable> sourceTables) {
    }

    /**
     * A table a statement reads.
     */
    public record SourceTable(DbEngine engine, String database, String schema, String name) {

        public DbTable.Builder toDbTable(DbEngine engine) {
            return DbTable.builder(engine).database(database).schema(schema).table(name);
        }
    }
}
