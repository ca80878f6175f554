// Stand-in for the Box SDK (not served): a failed API call with its HTTP status.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    private final int responseCode;

    public BoxException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public BoxException(String message, Throwable cause) {
        super(message, cause);
        this.responseCode = 0;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
