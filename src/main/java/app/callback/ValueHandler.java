/*
 * A callback that receives an Item together with a subject string.
 */
package app.callback;

import app.core.Item;

public interface ValueHandler {
	public void handle(Item item, String pSubject);
}
