package app.util;

/**
 * Receives the result of an asynchronous step.
 */
public interface Callback {

    void onResult(Object result);

    default void call(Object data) {
        onResult(data);
    }
}
