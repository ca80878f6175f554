package app.file;

import app.stream.ContentStream;
import app.stream.FileStream;
import app.transfer2.RarArchive;
import app.transfer2.ReadableSource;

import java.io.File;
import java.io.IOException;

/**
 * Reads one archive volume from a file on disk; the reported length is the file's current size, or
 * 0 if the file does not exist.
 */
public class FileSource implements ReadableSource {

    private final RarArchive request;
    private final File file;

    public FileSource(RarArchive request, File file) {
        this.request = request;
        this.file = file;
    }

    @Override
    public ContentStream openStream() throws IOException {
        return new FileStream(file);
    }

    public File getFile() {
        return file;
    }

    @Override
    public long getLength() {
        return file.length();
    }
}
