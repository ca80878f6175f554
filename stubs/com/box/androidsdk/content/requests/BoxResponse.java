// Stand-in for the Box SDK (not served): the outcome of an asynchronous call.
package com.box.androidsdk.content.requests;

public class BoxResponse<E> {
    private final E result;
    private final Exception exception;

    public BoxResponse(E result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public E getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }
}
