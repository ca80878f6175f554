/*
 * A checked exception that passes an optional message and cause straight to Exception.
 */
package app.error;

public class DataException extends Exception {
	public DataException() {
		super();
	}
	
	public DataException(String content) {
		super(content);
	}
	public DataException(String content, Throwable cause) {
		super(content, cause);
	}
}
