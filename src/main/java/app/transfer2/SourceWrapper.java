/*
 * Turns a readable source, given an archive, into another readable source.
 */
package app.transfer2;

import java.io.IOException;
import com.github.junrar.Archive;

public interface SourceWrapper {
    ReadableSource wrap(Archive archive, ReadableSource inputStream) throws IOException;
}
