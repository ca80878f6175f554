/*
 * Carries a numeric error code along with either a message or a wrapped cause, so callers can
 * branch on the code.
 */
package app.promo;

public class ApiException2 extends Exception {
    public int code;
    public ApiException2(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException2(int code, Exception e) {
        super(e);
        this.code = code;
    }
}
