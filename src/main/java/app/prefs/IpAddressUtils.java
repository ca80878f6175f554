package app.prefs;

/**
 * A utility for dealing with various formats of IPv4 addresses.
 */
public class IpAddressUtils {

    /**
     * Returns true if the given string is a valid IPv4 address.
     */
    public static boolean isValidIp(String addr) {
        return parseIp(addr) != null;
    }

    /**
     * Parses an IPv4 address into a 4-byte array or null if the string is
     * not parsable.
     */
    public static byte[] parseIp(String addr) {
        // An empty string gives null. A null argument throws NullPointerException.
        if (addr.length() == 0) {
            return null;
        }
        byte[] bytes = new byte[4];
        // Limit -1 keeps empty trailing parts, so "1.2.3." fails to parse instead of being read as
        // "1.2.3".
        String[] parts = addr.split("\\.", -1);
        try {
            long val = 0;
            switch (parts.length) {
            case 1:
                // Parsed as long because the single-part form reaches 0xffffffff, which is past
                // the int range.
                val = Long.parseLong(parts[0]);
                if (val < 0 || val > 0xffffffffL) {
                    return null;
                }
                bytes[0] = (byte) ((val >> 24) & 0xff);
                bytes[1] = (byte) (((val & 0xffffff) >> 16) & 0xff);
                bytes[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                bytes[3] = (byte) (val & 0xff);
                break;

            case 2:
                val = Integer.parseInt(parts[0]);
                if (val < 0 || val > 0xff) {
                    return null;
                }
                bytes[0] = (byte) (val & 0xff);
                val = Integer.parseInt(parts[1]);
                if (val < 0 || val > 0xffffff) {
                    return null;
                }
                bytes[1] = (byte) ((val >> 16) & 0xff);
                bytes[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                bytes[3] = (byte) (val & 0xff);
                break;
            case 3:
                for (int i = 0; i < 2; ++i) {
                    val = Integer.parseInt(parts[i]);
                    if (val < 0 || val > 0xff) {
                        return null;
                    }
                    bytes[i] = (byte) (val & 0xff);
                }
                val = Integer.parseInt(parts[2]);
                if (val < 0 || val > 0xffff) {
                    return null;
                }
                bytes[2] = (byte) ((val >> 8) & 0xff);
                bytes[3] = (byte) (val & 0xff);
                break;

            case 4:
                for (int i = 0; i < 4; ++i) {
                    val = Integer.parseInt(parts[i]);
                    if (val < 0 || val > 0xff) {
                        return null;
                    }
                    bytes[i] = (byte) (val & 0xff);
                }
                break;

            default:
                return null;
            }

        } catch (NumberFormatException e) {
            return null;
        }
        return bytes;
    }
}
