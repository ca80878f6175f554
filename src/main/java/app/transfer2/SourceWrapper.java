package app.transfer2;

import java.io.IOException;

public interface SourceWrapper {
    /**
     * Builds a ReadableSource over inputStream, given the RarArchive it belongs to.
     */
    ReadableSource wrap(RarArchive archive, ReadableSource inputStream) throws IOException;
}
