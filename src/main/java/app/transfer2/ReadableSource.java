package app.transfer2;

import stream.ContentStream;

import java.io.IOException;

/**
 * A source of bytes, opened as a ContentStream, with a length.
 */
public interface ReadableSource {
    ContentStream openStream() throws IOException;
    long getLength();
}
