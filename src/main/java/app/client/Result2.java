package app.client;

/**
 * Outcome of a file client call: success, the payload (read as data or value) and the error.
 */
public class Result2<T> {
    public boolean success;
    public T data;
    public T value;
    public Exception error;

    public Result2() {
        this(true);
    }

    public Result2(boolean success) {
        this.success = success;
    }

    public Result2(T value) {
        this(true, value, null);
    }

    /** The second argument is the error when it is an Exception, otherwise the payload. */
    @SuppressWarnings("unchecked")
    public Result2(boolean success, Object valueOrError) {
        this(success, valueOrError instanceof Exception ? null : (T) valueOrError,
                valueOrError instanceof Exception ? (Exception) valueOrError : null);
    }

    public Result2(boolean success, T value, Exception error) {
        this.success = success;
        this.data = value;
        this.value = value;
        this.error = error;
    }
}
