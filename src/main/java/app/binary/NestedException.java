package app.binary;

import java.io.PrintStream;
import java.io.PrintWriter;

public class NestedException extends Exception {
    private final Throwable cause;

    public NestedException(final String message) {
        this(message, null);
    }

    /**
     * @param message The error message.
     * @param cause The inner exception or <code>null</code> if not applicable.
     */
    public NestedException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    /**
     * Creates a new {@link Exception} with a <code>null</code> message.
     *
     * @param cause The inner exception.
     */
    public NestedException(final Throwable cause) {
        this(null, cause);
    }

    /**
     * Prints the stack trace to the specified 
     * print stream including information from the inner exception (if any).
     *
     * @param err the output stream.
     */
    public void printStackTrace(final PrintStream err) {
        super.printStackTrace(err);
        if (cause != null) {
            err.println("--- inner exception ---");
            cause.printStackTrace(err);
        }
    }

    /**
     * Prints the stack trace to the specified 
     * print writer including information from the inner exception (if any).
     *
     * @param err the output writer.
     */
    public void printStackTrace(final PrintWriter err) {
        super.printStackTrace(err);
        if (cause != null) {
            err.println("--- inner exception ---");
            cause.printStackTrace(err);
        }
    }

    /**
     * Prints the stack trace including information from
     * the inner exception (if any).
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);
        if (cause != null) {
            System.err.println("--- inner exception ---");
            cause.printStackTrace();
        }
    }

    /**
     * Returns a string representation of this exception including
     * information from the inner exception (if any).
     *
     * @return a string representation of this exception.
     */
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str.append(super.toString());
        if (cause != null) {
            str.append("\n").append("--- inner exception ---").append("\n");
            str.append(cause.toString());
        }
        return str.toString();
    }
}
