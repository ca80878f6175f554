/*
 * A read-only contract that exposes a name and a value, both as strings.
 */
package app.model;

public interface NameValuePair {
	public String getName();
	public String getValue();
}
