/*
 * Unchecked exception carrying a message and cause when expression parsing fails.
 */
package almero.connector.powerbi.utils;

public class ExpressionParsingException extends RuntimeException {

    public ExpressionParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
