/*
 * A serializable holder for one private raw-typed hash map, created empty.
 */
package app.callback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapHolder implements Serializable {
	private final Map entries = new HashMap(); 
}
