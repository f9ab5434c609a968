package almero.connector.powerbi.api;

import java.util.List;
import java.util.StringJoiner;

/**
 * Response of the Power BI API listing its items in {@code value}.
 *
 * @param <T> the type of the items
 */
public class GenericResponse<T> {
    private List<T> value;

    public GenericResponse() {
        // Empty constructor used by Jackson
    }

    public List<T> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", GenericResponse.class.getSimpleName() + "[", "]")
                .add("value=" + value)
                .toString();
    }
}
