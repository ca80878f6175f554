/*
 * Converts text to and from standard Base64 with '+', '/' and '=' swapped for '.', '_' and '-'.
 * For example, encoding "a?" gives "YT8=" and then "YT8-". Empty input, an empty result and any
 * exception all return "".
 */
package account;

import android.util.Base64;

import app.util.Utils;

import java.nio.charset.StandardCharsets;

public class UrlBase64Codec {

    public static String decodeUrlBase64(String s) {
        String ret = "";
        try {
            if (Utils.isNotEmpty(s)) {
                // The dot is escaped because replaceAll takes a regex, and a bare '.' would match
                // every character.
                s = s.replaceAll("\\.", "+");
                s = s.replaceAll("_", "/");
                s = s.replaceAll("-", "=");
                byte[] decodedData = Base64.decode(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                if (decodedData != null && decodedData.length > 0) {
                    ret = new String(decodedData, StandardCharsets.UTF_8);
                } else {
                    Utils.logDebug("Failed to convert base64 to data.");
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return ret;
    }

    public static String encodeUrlBase64(String s) {
        String ret = "";
        try {
            if (Utils.isNotEmpty(s)) {
                byte[] encData = Base64.encode(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                if (encData != null && encData.length > 0) {
                    ret = new String(encData, StandardCharsets.UTF_8);
                    // The swaps can be reversed safely because standard Base64 output never
                    // contains '.', '_' or '-'.
                    ret = ret.replaceAll("\\+", ".");
                    ret = ret.replaceAll("/", "_");
                    ret = ret.replaceAll("=", "-");
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return ret;
    }
}
