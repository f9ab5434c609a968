/*
 * Turns a Power Query M expression from Power BI into an Expression that describes its data
 * source. parse first strips block comments and joined string literals. A multi-line expression is
 * then walked line by line, while a single-line one is checked against the next external workspace
 * parameter using the Analysis Services pattern. While walking, each line goes to
 * dataset-reference, native-query, navigation ([Data]) or connector handling, and all of them
 * write into one shared Expression.Builder. Navigation steps depend on earlier lines through a map
 * of seen variables, and the static sanitize helpers clean quoted values and SQL text.
 */
package almero.connector.powerbi.utils;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.db.DbTable;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.sql.parser.SqlParserException;
import almero.connector.commons.util.StringUtil;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.powerbi.PowerBiRepository;
import almero.connector.powerbi.api.Parameter;
import almero.connector.powerbi.utils.connection.AnalysisServicesConnection;
import almero.connector.powerbi.utils.connection.ConnectionParser;
import almero.connector.source.InternItemReference;

public class ExpressionParser implements Closeable {
    private static final String MULTI_LINE_COMMENT_REGEX = "/\\*([\\s\\S]*?)\\*/";
    private static final String STRING_CONCATENATION_REGEX = "\"\\s*&\\s*\"";
    /**
     * Matches a line that ends by assigning another query, with an optional trailing comma: ` =
     * #"My Table",` gives tableWithSpace My Table, and ` = Orders` gives table Orders.
     */
    private static final Pattern DATASET_REFERENCE_PATTERN = Pattern.compile(" = ((#\"(?<tableWithSpace>[^\"]*)\")|(?<table>\\w*))(,?)$");
    /**
     * Finds three-part dotted names such as my-db.dbo.orders, whose first part has at least two
     * characters and may contain hyphens. Names already next to a backtick or inside a longer word
     * are skipped.
     */
    private static final Pattern DATABASE_SCHEMA_TABLE_PATTERN = Pattern.compile("(?<![-`\\w])\\w+[-\\w]+\\.\\w+\\.\\w+\\b(?!`)");
    /**
     * The match is greedy, so the group runs to the last ')' on the line:
     * Value.NativeQuery(Source, "select 1", null) yields Source, "select 1", null.
     */
    private static final Pattern nativeQueryPattern = Pattern.compile("Value\\.NativeQuery\\((?<nativeQuery>.*)\\)");
    private static final SimpleLogger log = SimpleLogger.of(ExpressionParser.class);

    private final Set<ConnectionParser> connectionParsers;
    private final AnalysisServicesConnection analysisServicesConnection;

    public ExpressionParser(Set<ConnectionParser> connectionParsers, PowerBiRepository repository) {
        this.analysisServicesConnection = AnalysisServicesConnection.of(repository);
        this.connectionParsers = connectionParsers;
    }

    @Nullable
    public Expression parse(TracingContext ctx, String rawExpression, String reference, List<Parameter> externalWorkspaceRefs, AtomicInteger externalRefCursor) {
        log.entry("powerbi_parse_expression").context(ctx).with("expression", rawExpression).debug();
        var cleanedExpression = sanitizeExpression(rawExpression);
        try {
            var expressionBuilder = Expression.builder().withRawExpression(cleanedExpression);
            var lines = cleanedExpression.split("\n");

            if (lines.length > 1) {
                parseExpression(ctx, expressionBuilder, lines, reference);
            } else {
                // Each single-line call uses up one entry of the shared list through the cursor,
                // whether or not it matches, so calls must come in the same order as the
                // parameters. An exhausted list makes get throw, and the generic catch below wraps
                // that.
                var matcher = analysisServicesConnection.pattern().matcher(externalWorkspaceRefs.get(externalRefCursor.getAndIncrement()).getExpression());
                if (matcher.find()) {
                    expressionBuilder.withTableName(cleanedExpression);
                    analysisServicesConnection.build(ctx, expressionBuilder, matcher);
                }
            }
            var expression = expressionBuilder.build();
            // This only logs; an expression with no intern item references is still returned.
            checkParsedExpression(ctx, rawExpression, expression);
            return expression;
        } catch (SqlParserException sqlParserException) {
            throw log.entry("powerbi_expression_parser_deduct_table_from_sql_failure")
                    .context(ctx)
                    .with("expression", rawExpression)
                    .exception(sqlParserException, ExpressionParsingException::new);
        } catch (Exception e) {
            throw log.entry("powerbi_expression_parser_parse_failure")
                    .context(ctx)
                    .with("expression", rawExpression)
                    .exception(e, ExpressionParsingException::new);
        }
    }

    /**
     * Lines are handled top to bottom, and the order matters. A navigation line can only resolve
     * its table through a variable that an earlier line recorded in seenVariables, which maps a
     * step name either to the database step's whole right-hand side or to a schema name.
     */
    private void parseExpression(TracingContext ctx, Expression.Builder expressionBuilder, String[] lines, String reference) throws SqlParserException {
        var seenVariables = new HashMap<String, String>();
        for (var line : lines) {
            var matcher = DATASET_REFERENCE_PATTERN.matcher(line);
            if (matcher.find()) {
                buildWorkspaceReference(ctx, expressionBuilder, matcher, reference);
            } else {
                // Reuses this matcher on the same line, now with the native-query pattern.
                matcher.usePattern(nativeQueryPattern);
                if (matcher.find()) {
                    var nativeQuery = matcher.group("nativeQuery").trim();
                    buildEngine(ctx, expressionBuilder, nativeQuery);
                } else if (line.contains("[Data]")) {
                    // Handles a navigation step such as dbo_T =
                    // Source{[Schema="dbo",Item="T"]}[Data]. varName is dbo_T, and the bracket
                    // content becomes {schema=dbo, item=T}, with keys lowercased and lone quotes
                    // removed.
                    var varName = line.substring(0, line.indexOf("=")).trim();
                    var varValue = line.substring(line.indexOf("=") + 1).trim();
                    var unwrap = unwrapSquareBracket(varValue);
                    // Each comma-separated entry must contain '='. An entry without one, or a
                    // repeated key, throws and ends up as an ExpressionParsingException.
                    var rawData = Arrays.stream(unwrap.split(","))
                            .map(entry -> entry.split("="))
                            .collect(Collectors.toMap(entry -> entry[0].toLowerCase().trim(), entry -> sanitize(entry[1]).trim()));
                    // This is the step being navigated from, such as Source; a value without '{'
                    // makes substring throw.
                    var referVariable = varValue.substring(0, varValue.indexOf("{"));
                    // The step is taken as the database when its record says Kind="Database", or
                    // when no database is known yet and the step gives a Name without navigating
                    // from a recorded variable.
                    if ("Database".equals(rawData.get("kind")) || (StringUtil.isEmpty(expressionBuilder.getDatabase()) && rawData.containsKey("name") && !seenVariables.containsKey(referVariable))) {
                        expressionBuilder.withDatabase(rawData.get("name"));
                        seenVariables.putIfAbsent(varName, varValue);
                    } else if (rawData.containsKey("schema") && rawData.containsKey("item")) {
                        expressionBuilder.withDbTable(DbTable.builder(expressionBuilder.getDbEngine())
                                .schema(rawData.get("schema"))
                                .table(rawData.get("item"))
                                .build());
                    } else if (seenVariables.containsKey(referVariable) && (!rawData.containsKey("kind") || !"Schema".equals(rawData.get("kind")))) {
                        expressionBuilder.withDbTable(DbTable.builder(expressionBuilder.getDbEngine())
                                .schema(seenVariables.get(referVariable))
                                .table(StringUtil.defaultTo(rawData.get("name"), rawData.get("id")))
                                .build());
                    } else {
                        // Any other step, such as a Kind="Schema" one, is remembered under its
                        // step name for later lines, using its Name, or its Schema when Name is
                        // absent.
                        seenVariables.put(varName, StringUtil.defaultTo(rawData.get("name"), rawData.get("schema")));
                    }
                } else if (line.contains("=")) {
                    // Other assignments, such as Source = Sql.Database("srv", "db"), pass their
                    // right-hand side to the connection parsers.
                    buildEngine(ctx, expressionBuilder, line.substring(line.indexOf("=") + 1).trim());
                }
            }
        }
    }

    private void buildWorkspaceReference(TracingContext ctx, Expression.Builder expressionBuilder, Matcher matcher, String reference) {
        // The mapper reads the captured matcher's groups each time it runs. That works because
        // parseExpression builds a new matcher per line and never touches this one again. The
        // quoted name is preferred over the bare one.
        expressionBuilder.withInternItemReferenceMapper(expression -> List.of(InternItemReference.apply(
                ZeePaths.zeePath(List.of(reference, StringUtil.defaultTo(matcher.group("tableWithSpace"), matcher.group("table")))))));
        log.entry("powerbi_parse_dataset_reference")
                .context(ctx)
                .with("dataset_reference", reference)
                .with("matcher", matcher)
                .info();
    }

    private void buildEngine(TracingContext ctx, Expression.Builder expressionBuilder, String expression) throws SqlParserException {
        // The first parser whose pattern finds a match builds the engine and ends the loop, so
        // when several patterns match, the set's iteration order decides. If nothing matches, the
        // builder is left unchanged.
        for (var connection : connectionParsers) {
            var matcher = connection.pattern().matcher(expression);
            if (matcher.find()) {
                connection.build(ctx, expressionBuilder, matcher);
                return;
            }
        }
    }

    private void checkParsedExpression(TracingContext ctx, String raw, Expression expression) {
        if (expression == null || expression.toInternItemReferences().isEmpty()) {
            log.entry("powerbi_parse_expression_failure_no_reference_found")
                    .context(ctx)
                    .with("expression", expression)
                    .body(raw)
                    .warn();
        } else {
            log.entry("powerbi_parse_expression_success").context(ctx).with("expression", expression).debug();
        }
    }

    public static String sanitize(String expression) {
        // Drops each double quote that has no double quote next to it, so "dbo" becomes dbo while
        // a doubled "" stays.
        return expression.replaceAll("(?<!\")\"(?!\")", "");
    }

    /**
     * Rewrites SQL text taken from an M expression by wrapping three-part names in backticks, so
     * select * from my-db.dbo.t becomes select * from `my-db.dbo.t`. It then collapses doubled
     * quotes and turns the M escapes #(lf) and #(tab) into a newline and a tab.
     */
    public static String sanitizeQuery(String sqlQuery) {
        var m = DATABASE_SCHEMA_TABLE_PATTERN.matcher(sqlQuery);

        var found = new HashSet<String>();
        while (m.find()) {
            found.add(m.group());
        }
        // Distinct names are replaced one at a time, and the backtick lookarounds keep a name that
        // is already wrapped from being wrapped again.
        for (var value : found) {
            sqlQuery = sqlQuery.replaceAll("(?<![-`\\w])" + Pattern.quote(value) + "\\b(?!`)", "`" + value + "`");
        }
        return sqlQuery
                .replace("\"\"", "\"")
                .replace("''", "'")
                .replaceAll("#\\(lf\\)", "\n")
                .replaceAll("#\\(tab\\)", "\t");
    }

    private static String sanitizeExpression(String expression) {
        return expression.replaceAll(MULTI_LINE_COMMENT_REGEX, "").replaceAll(STRING_CONCATENATION_REGEX, "");
    }

    // Returns the content between the first '[' and its matching ']'
    private String unwrapSquareBracket(String expression) {
        var tmp = new char[expression.length()];
        // counter starts at 1 for the '[' already skipped; if there is no '[', indexOf gives -1
        // and the whole string is scanned. For Src{[Name="a[1]"]}[Data], the counter rises to 2 at
        // the inner '[', drops back to 1, and reaches 0 at the closing ']', returning Name="a[1]".
        var counter = 1;
        var pos = 0;
        var raw = expression.substring(expression.indexOf('[') + 1).toCharArray();
        for (var i = 0; i < raw.length; i++) {
            var c = raw[i];
            // A doubled quote is copied as two characters, and the second one is never checked as
            // a bracket.
            if (c == '\"' && i < raw.length - 1 && raw[i + 1] == '\"') {
                tmp[pos++] = c;
                i++;
            } else if (c == ']') {
                counter--;
            } else if (c == '[') {
                counter++;
            }
            // The loop breaks before copying, so the matching ']' is left out; unbalanced input
            // returns everything after the first '['.
            if (counter == 0) {
                break;
            }
            tmp[pos++] = c;
        }
        return new String(Arrays.copyOf(tmp, pos));
    }

    @Override
    public void close() {
        // Closes one connection parser picked by findAny; an empty set closes nothing.
        connectionParsers.stream().findAny().ifPresent(ConnectionParser::close);
    }
}
