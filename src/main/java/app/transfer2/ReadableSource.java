/*
 * A source of bytes with a known length, opened as a seekable read-only channel.
 */
package app.transfer2;

import com.github.junrar.io.SeekableReadOnlyByteChannel;

import java.io.IOException;

public interface ReadableSource {
    SeekableReadOnlyByteChannel openStream() throws IOException;
    long getLength();
}
