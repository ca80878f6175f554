/*
 * Checked exception carrying only a message, with no extra fields.
 */
package app.error2;

public class EnvException extends Exception {

    public EnvException(String s) {
        super(s);
    }
}
