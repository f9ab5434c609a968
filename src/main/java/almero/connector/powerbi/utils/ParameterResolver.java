/*
 * Replaces Power BI parameter names inside an M expression with literal values taken from each
 * parameter's own definition, namely the text before its meta record. Parameters are applied in
 * list order to one accumulating string, and a null or empty list returns the expression
 * unchanged.
 */
package almero.connector.powerbi.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.powerbi.api.Parameter;

public class ParameterResolver {
    private static final SimpleLogger log = SimpleLogger.of(ParameterResolver.class);
    /**
     * Captures the leading text up to the first whitespace before meta, so "srv01" meta
     * [IsParameterQuery=true] yields "srv01" with its quotes kept.
     */
    public static final Pattern PARAMETER_VALUE_PATTERN = Pattern.compile("^\\s*(?<value>.*?)\\smeta");

    public static String resolve(TracingContext ctx, String expression, List<Parameter> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            log.entry("powerbi_parameters_empty_nothing_to_resolve").context(ctx).debug();
            return expression;
        }
        var resolvedExpression = expression;
        for (var parameter : parameters) {
            // Word boundaries keep Server from matching inside ServerName, and quoting makes any
            // regex characters in the name literal.
            var paramNameRegex = "\\b" + Pattern.quote(parameter.getName()) + "\\b";
            // Presence is tested on the original expression, while replacement runs on the
            // accumulated result. A parameter whose definition lacks meta is left in place.
            if (expression.matches("(?s).*" + paramNameRegex + ".*")) {
                var matcher = PARAMETER_VALUE_PATTERN.matcher(parameter.getExpression());
                if (matcher.find()) {
                    var value = matcher.group("value");
                    // quoteReplacement stops a $ or backslash in the value from being read as a
                    // group reference.
                    resolvedExpression = resolvedExpression.replaceAll(paramNameRegex, Matcher.quoteReplacement(value));
                }
            }
        }
        return resolvedExpression;
    }
}
