package almero.connector.powerbi.api;

/**
 * Expression of a dataset: a parameter ({@code "value" meta [IsParameterQuery=true, ...]}) or a shared query.
 */
public class Parameter {
    private String name;
    private String expression;

    public Parameter() {
        // Empty constructor used by Jackson
    }

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }
}
