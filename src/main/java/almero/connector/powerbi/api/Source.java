package almero.connector.powerbi.api;

/**
 * Source of a table: its Power Query expression.
 */
public class Source {
    private String expression;

    public Source() {
        // Empty constructor used by Jackson
    }

    public String getExpression() {
        return expression;
    }
}
