package app.core;

/**
 * An item passed to app.callback.ValueHandler; callers use no members of it.
 */
public class Item {
}
