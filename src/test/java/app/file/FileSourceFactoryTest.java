package app.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.naming.NameIncrementer;
import app.transfer2.ReadableSource;

import com.github.junrar.Archive;
import com.github.junrar.io.SeekableReadOnlyByteChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

public class FileSourceFactoryTest {
    @Test
    public void namesNextVolume() {
        assertEquals("backup.r00", NameIncrementer.incrementName("backup.rar", true));
        assertEquals("backup.r10", NameIncrementer.incrementName("backup.r09", true));
        assertEquals("backup.part10.rar", NameIncrementer.incrementName("backup.part09.rar", false));
        assertNull(NameIncrementer.incrementName("backup", false));
    }

    @Test
    public void opensFirstAndNextVolume() throws Exception {
        File dir = Files.createTempDirectory("rarvol").toFile();
        File first = new File(dir, "set.rar");
        Files.write(first.toPath(), emptyRar());
        FileSourceFactory factory = new FileSourceFactory(first);
        try (Archive archive = new Archive(first)) {
            ReadableSource volume = factory.wrap(archive, null);
            assertEquals(first.length(), volume.getLength());
            SeekableReadOnlyByteChannel channel = volume.openStream();
            assertEquals('R', channel.read());
            channel.close();

            FileSource next = (FileSource) factory.wrap(archive, volume);
            assertEquals(new File(dir, "set.r00").getAbsolutePath(), next.getFile().getAbsolutePath());
            assertEquals(0, next.getLength());
        }
    }

    /** A RAR 4 archive with no entries: marker, main header, end of archive. */
    private static byte[] emptyRar() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00}, 0, 7);
        block(out, new byte[] {0x73, 0x00, 0x00, 0x0d, 0x00, 0, 0, 0, 0, 0, 0});
        block(out, new byte[] {0x7b, 0x00, 0x40, 0x07, 0x00});
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, byte[] header) {
        CRC32 crc = new CRC32();
        crc.update(header);
        out.write((int) crc.getValue());
        out.write((int) (crc.getValue() >> 8));
        out.write(header, 0, header.length);
    }
}
