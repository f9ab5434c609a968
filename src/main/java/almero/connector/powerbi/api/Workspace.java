package almero.connector.powerbi.api;

/**
 * Workspace as listed by the admin "modified workspaces" API.
 */
public class Workspace {
    private String id;

    public Workspace() {
        // Empty constructor used by Jackson
    }

    public String getId() {
        return id;
    }
}
