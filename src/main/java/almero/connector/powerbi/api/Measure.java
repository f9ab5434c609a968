/*
 * Data holder for a dataset measure: its name, the expression text that computes it and a
 * description, built by Jackson and exposed read-only.
 */
package almero.connector.powerbi.api;

import java.util.StringJoiner;

public class Measure {
    private String name;
    private String expression;
    private String description;

    public Measure() {
        // Empty constructor used by Jackson
    }

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The expression is printed as it is inside the quotes, so quotes or line breaks in it
        // appear unescaped.
        return new StringJoiner(", ", Measure.class.getSimpleName() + "[", "]")
                .add("name='" + name + "'")
                .add("expression='" + expression + "'")
                .add("description='" + description + "'")
                .toString();
    }
}
