package app.prefs;

/**
 * Reads loosely typed values (numbers, booleans, strings or null) from parsed JSON maps.
 */
public class ValueConverter {

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value != null) {
            try {
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException ignore) {
            }
        }
        return 0;
    }

    public static int toInt(Object value) {
        return (int) toLong(value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || toLong(s) != 0;
        }
        return toLong(value) != 0;
    }

    /** "" for null. */
    public static String toStr(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean isSuccess(Object value) {
        return toBoolean(value);
    }

    public static long asLong(Object value) {
        return toLong(value);
    }

    public static boolean asBoolean(Object value) {
        return toBoolean(value);
    }

    public static String asString(Object value) {
        return toStr(value);
    }

    public static String toStringValue(Object value) {
        return toStr(value);
    }
}
