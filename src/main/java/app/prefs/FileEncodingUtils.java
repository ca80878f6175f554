/*
 * Detects and converts text file encodings. detectFileCharset reads a whole file and hands the
 * bytes to detectCharsetFromBytes, which runs ICU's CharsetDetector. getTextCharset chooses
 * between that detection and a charset named in the TEXT_ENCODING preference, and
 * convertFileEncoding rewrites a file from one charset to another.
 */
package app.prefs;

import android.content.Context;

import app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FileEncodingUtils {

    /**
     * Reads all lines in the source charset before opening the same path for output, because
     * opening it truncates the file. Lines are written back with the platform line separator, and
     * the original modification time is restored. IO errors are logged, and both streams are
     * closed either way.
     */
    public static void convertFileEncoding(String fileName, Charset sourceCharset, Charset targetCharset) {
        FileInputStream fis = null;
        OutputStream fos = null;
        try {
            File file = new File(fileName);
            long lastModified = file.lastModified();
            fis = new FileInputStream(fileName);
            List<String> lines = IOUtils.readLines(fis, sourceCharset);
            fos = Files.newOutputStream(Paths.get(fileName));
            IOUtils.writeLines(lines, System.lineSeparator(), fos, targetCharset);
            file.setLastModified(lastModified);
        } catch (IOException ioe) {
            Utils.logThrowable(ioe);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    public static Charset detectFileCharset(String fileName) {
        String charsetStr = null;
        InputStream fis = null;
        try {
            File file = new File(fileName);
            fis = new FileInputStream(file);
            // Assumes files are smaller than 2GB
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();
            charsetStr = detectCharsetFromBytes(buffer);
        } catch (java.io.IOException ioe) {
            Utils.logThrowable(ioe);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        // A detected name that Charset rejects is logged and, like a failed read, falls back to
        // US-ASCII.
        Charset charset = null;
        if (charsetStr != null) {
            try {
                charset = Charset.forName(charsetStr);
            } catch (UnsupportedCharsetException uce) {
                Utils.logDebug("Unsupported Charset: " + charsetStr);
            }
        }

        if (charset == null) {
            charset = Charset.forName("US-ASCII");
        }
        return charset;
    }

    public static String detectCharsetFromBytes(byte[] bytes) {
        // UTF-8 is returned whenever detection throws or finds no match.
        String charsetStr = "UTF-8";
        try {
            // Repeat small inputs until they reach at least 2048 bytes before detection
            int minimumSize = 2048;
            if (bytes.length < minimumSize) {
                // For 100 bytes, repeatSize is 2048 / 100 + 1 = 21, giving 2,100 bytes. An empty
                // array makes this division throw, and the catch then returns the UTF-8 default.
                int repeatSize = (minimumSize / bytes.length) + 1;
                byte[] extendedData = new byte[bytes.length * repeatSize];
                for (int p = 0; p < repeatSize; p++) {
                    for (int i = 0; i < bytes.length; i++) {
                        extendedData[(p * bytes.length) + i] = bytes[i];
                    }
                }
                bytes = extendedData;
            }
            InputStream bis = new ByteArrayInputStream(bytes);
            com.ibm.icu.text.CharsetDetector cdet = new com.ibm.icu.text.CharsetDetector();
            // parse all the buffer to improve accuracy
            cdet.setText(bis);
            com.ibm.icu.text.CharsetMatch charset = cdet.detect();
            if (charset != null) {
                charsetStr = charset.getName();
            }
        } catch (Exception ignore) {
        }
        return charsetStr;
    }

    /**
     * An unset preference or the value Automatic means detection. Any other value is taken as a
     * charset name, and a name that Charset.forName rejects leaves the result null, which falls
     * back to the platform default charset.
     */
    public static Charset getTextCharset(Context context, String filename) {
        Charset charset = null;
        String textEncoding = AppPreferences.getStringPref(context, "TEXT_ENCODING");
        if (textEncoding != null) {
            if ("Automatic".equals(textEncoding))
                charset = detectFileCharset(filename);
            else {
                try {
                    charset = Charset.forName(textEncoding);
                } catch (Exception ex) {
                    // ignore and use default charset
                }
            }
        } else {
            charset = detectFileCharset(filename);
        }
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        return charset;
    }
}
