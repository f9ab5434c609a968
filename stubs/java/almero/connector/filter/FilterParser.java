// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compiles filters written over the given keys:
 * <pre>
 *   filter     := and ("OR" and)*
 *   and        := unary ("AND" unary)*
 *   unary      := "NOT" unary | "(" filter ")" | key ("=" | "!=" | "~") text
 * </pre>
 * where {@code =} and {@code !=} compare the whole value, {@code ~} matches it against a regular expression, a text
 * is quoted with ' or " (the quote doubled inside it) and keywords are in any case. For instance:
 * {@code workspace = 'Sales' AND NOT report ~ 'Draft.*'}.
 */
public final class FilterParser {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(?<symbol>[()~=]|!=)|'(?<single>(?:[^']|'')*)'|\"(?<double>(?:[^\"]|\"\")*)\"|(?<word>\\w+))");

    private final Map<String, FilterKey> keys;
    private List<String> tokens;
    private int position;

    private FilterParser(FilterKey[] keys) {
        this.keys = Stream.of(keys).collect(Collectors.toMap(FilterKey::name, Function.identity()));
    }

    public static FilterParser of(FilterKey... keys) {
        return new FilterParser(keys);
    }

    /**
     * @throws IllegalArgumentException when the text is not a filter over the keys
     */
    public Filter compile(String text) {
        tokens = tokenize(text);
        position = 0;
        Filter filter = or();
        if (position < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(position) + "' in filter: " + text);
        }
        return filter;
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (end < text.length() && !text.substring(end).isBlank()) {
            if (!matcher.find(end) || matcher.start() != end) {
                throw new IllegalArgumentException("Unexpected character at " + end + " in filter: " + text);
            }
            String single = matcher.group("single");
            String quoted = single != null ? single.replace("''", "'") : matcher.group("double");
            // A text is kept with a leading quote, to tell it from a keyword or a key
            tokens.add(quoted != null ? "'" + quoted.replace("\"\"", "\"") : Objects.requireNonNullElse(matcher.group("symbol"), matcher.group("word")));
            end = matcher.end();
        }
        return tokens;
    }

    private Filter or() {
        Filter filter = and();
        while (accept("OR")) {
            Filter left = filter;
            Filter right = and();
            filter = item -> left.matches(item) || right.matches(item);
        }
        return filter;
    }

    private Filter and() {
        Filter filter = unary();
        while (accept("AND")) {
            Filter left = filter;
            Filter right = unary();
            filter = item -> left.matches(item) && right.matches(item);
        }
        return filter;
    }

    private Filter unary() {
        if (accept("NOT")) {
            Filter negated = unary();
            return item -> !negated.matches(item);
        }
        if (accept("(")) {
            Filter filter = or();
            expect(")");
            return filter;
        }
        String name = next("a key");
        FilterKey key = keys.get(name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key '" + name + "', expected one of " + keys.keySet());
        }
        String operator = next("an operator");
        String value = next("a text");
        if (!value.startsWith("'")) {
            throw new IllegalArgumentException("Expected a quoted text after " + name + " " + operator + ", found " + value);
        }
        String expected = value.substring(1);
        switch (operator) {
            case "=":
                return item -> expected.equals(item.text(key));
            case "!=":
                return item -> !expected.equals(item.text(key));
            case "~":
                Pattern pattern = Pattern.compile(expected);
                return item -> item.text(key) != null && pattern.matcher(item.text(key)).matches();
            default:
                throw new IllegalArgumentException("Unknown operator '" + operator + "' after " + name);
        }
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' at token " + position);
        }
    }

    private String next(String expected) {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Expected " + expected + " at the end of the filter");
        }
        return tokens.get(position++);
    }
}
