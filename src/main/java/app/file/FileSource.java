/*
 * Wraps one file on disk as a readable source for the archive reader. Each openStream call opens a
 * new seekable read-only channel, and the length is read from the file at each call.
 */
package app.file;

import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.io.SeekableReadOnlyFile;
import com.github.junrar.Archive;
import app.transfer2.ReadableSource;

import java.io.File;
import java.io.IOException;

public class FileSource implements ReadableSource {

    private final Archive request;
    private final File file;

    public FileSource(Archive request, File file) {
        this.request = request;
        this.file = file;
    }

    @Override
    public SeekableReadOnlyByteChannel openStream() throws IOException {
        // Every call returns a separate channel on the same file, so the caller owns the channel
        // and must close it.
        return new SeekableReadOnlyFile(file);
    }

    public File getFile() {
        return file;
    }

    @Override
    public long getLength() {
        return file.length();
    }
}
