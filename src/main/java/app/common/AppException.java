package app.common;

/**
 * An error the app reports with its own message.
 */
public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }
}
