/*
 * Supplies the archive reader with one file-backed source per volume of a multi-volume archive. A
 * null previous source yields the file given to the constructor. A later call builds the next file
 * name from the previous source's absolute path.
 */
package app.file;

import app.naming.NameIncrementer;
import com.github.junrar.Archive;
import app.transfer2.ReadableSource;
import app.transfer2.SourceWrapper;

import java.io.File;
import java.io.IOException;

public class FileSourceFactory implements SourceWrapper {
    private final File file;

    public FileSourceFactory(File file) {
        this.file = file;
    }

    @Override
    public ReadableSource wrap(Archive archive, ReadableSource source) throws IOException {
        // The first volume is the given file; each later one is derived from the previous path.
        if (source == null) {
            return new FileSource(archive, file);

        } else {
            // The previous source is assumed to come from this factory; any other ReadableSource
            // type fails this cast.
            FileSource fileSource = (FileSource) source;

            // The incrementer gets true for old-format archives or headers without the new
            // numbering flag, and false only for a new-format, new-numbering archive.
            boolean increasing = !archive.getMainHeader().isNewNumbering() || archive.isOldFormat();
            String nextPath = NameIncrementer.incrementName(
                    fileSource.getFile().getAbsolutePath(), increasing);
            File nextFile = new File(nextPath);

            return new FileSource(archive, nextFile);
        }
    }
}
