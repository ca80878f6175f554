// Stand-in for the Microsoft sign-in library MSAL (not served here): its error type.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
