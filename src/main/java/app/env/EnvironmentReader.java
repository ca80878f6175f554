/*
 * Reads the process environment by running the platform's listing command and parsing its output
 * into Properties. Windows runs set through command.com on win9x or cmd.exe otherwise; other
 * systems run env. Each line with a name before its first '=' starts a variable, and lines without
 * one extend the previous value.
 */
package app.env;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import org.codehaus.plexus.util.Os;

public final class EnvironmentReader {
    public static Properties readEnvironment(boolean caseSensitive) throws IOException {
        Properties properties = new Properties();
        String key = null;
        String value = null;
        Runtime runtime = Runtime.getRuntime();
        Process process;
        if (Os.isFamily("windows")) {
            if (Os.isFamily("win9x")) {
                process = runtime.exec("command.com /c set");
            } else {
                process = runtime.exec("cmd.exe /c set");
            }
        } else {
            process = runtime.exec("env");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        try {
            while(true) {
                String line = reader.readLine();
                if (line == null) {
                    return properties;
                }

                // Splitting at the first '=' keeps later ones in the value: "A=b=c" gives key "A"
                // and value "b=c". A line starting with '=' has index 0 and counts as a
                // continuation.
                int separator = line.indexOf('=');
                if (separator > 0) {
                    key = line.substring(0, separator);
                    if (!caseSensitive) {
                        // In case-insensitive mode a later line whose name differs only by case
                        // overwrites the earlier entry.
                        key = key.toUpperCase();
                    }

                    value = line.substring(separator + 1);
                    properties.setProperty(key, value);
                } else if (key != null) {
                    // A line without '=' continues the previous variable's value
                    value = value + "\n" + line;
                    properties.setProperty(key, value);
                }
            }
        } finally {
            try {
                reader.close();
                process.getOutputStream().close();
                process.getErrorStream().close();
            } finally {
                process.destroy();
            }
        }
    }
}
