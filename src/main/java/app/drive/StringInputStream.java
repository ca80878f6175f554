package app.drive;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A stream over the UTF-8 bytes of a text, whose length is known before reading.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String text) {
        super(text.getBytes(StandardCharsets.UTF_8));
    }

    public long getLength() {
        return count;
    }
}
