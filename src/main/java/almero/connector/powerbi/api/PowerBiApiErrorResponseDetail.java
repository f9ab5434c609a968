package almero.connector.powerbi.api;

/**
 * Error detail of a failed scan.
 */
public class PowerBiApiErrorResponseDetail {
    private String message;

    public PowerBiApiErrorResponseDetail() {
        // Empty constructor used by Jackson
    }

    public String getMessage() {
        return message;
    }
}
