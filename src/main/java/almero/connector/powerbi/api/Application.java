/*
 * Data holder for a Power BI app's id and name, with getters only and a no-argument constructor
 * for Jackson.
 */
package almero.connector.powerbi.api;

import java.util.StringJoiner;

/**
 * Power BI app.
 */
public class Application {
    private String id;
    private String name;

    public Application() {
        // Empty constructor used by Jackson
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // An absent field prints as quoted null, e.g. Application[id='null', name='x'].
        return new StringJoiner(", ", Application.class.getSimpleName() + "[", "]")
                .add("id='" + id + "'")
                .add("name='" + name + "'")
                .toString();
    }
}
