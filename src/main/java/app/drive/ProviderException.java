/*
 * Runtime exception that carries an integer error code next to its message; when no message was
 * given, getMessage reports the code in hex instead.
 */
package app.drive;

import app.util.Utils;

public class ProviderException extends RuntimeException {

    private int errorCode = 0;
    private String message;

    public ProviderException(String message, int code) {
        super();
        this.message = message;
        setErrorCode(code);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        // A null or empty message falls back to the hex code, e.g. code 11000 gives "[0x2AF8]".
        if (Utils.isNullOrEmpty(this.message)) {
            return "[0x" + Integer.toHexString(errorCode).toUpperCase() + "]";
        } else {
            return this.message;
        }
    }
}
