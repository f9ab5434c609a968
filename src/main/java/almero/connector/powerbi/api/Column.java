/*
 * Data holder for a dataset column's name, data type and description, built by Jackson through the
 * no-argument constructor and read through getters only.
 */
package almero.connector.powerbi.api;

import java.util.StringJoiner;

public class Column {
    private String name;
    private String dataType;
    private String description;

    public Column() {
        // Empty constructor used by Jackson
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Every field is quoted, so an absent description shows as description='null'.
        return new StringJoiner(", ", Column.class.getSimpleName() + "[", "]")
                .add("name='" + name + "'")
                .add("dataType='" + dataType + "'")
                .add("description='" + description + "'")
                .toString();
    }
}
