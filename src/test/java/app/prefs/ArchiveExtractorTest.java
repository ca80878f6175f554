package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.TestWait;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Compress to zip, decompress zip, tar.gz, 7z and bz2, the password status and the name charset.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {

    private final File dir = new File(System.getProperty("java.io.tmpdir"), "arc-" + System.nanoTime());

    private String extract(File archive, String password) {
        ArchiveExtractor extractor = new ArchiveExtractor(entry -> { });
        extractor.password = password;
        File out = new File(dir, "out");
        out.mkdirs();
        assertTrue(archive.getName(), extractor.extract(archive.getPath(), out.getPath() + "/"));
        return extractor.outputDir;
    }

    @Test
    public void compressesAndExtractsEachFormat() throws Exception {
        File a = TestWait.write(dir, "a.txt", "alpha");
        File b = TestWait.write(dir, "b.txt", "beta");

        File zip = new File(dir, "pack.zip");
        assertTrue(new ArchiveExtractor(entry -> { }).createZip(
                Arrays.asList(a.getPath(), b.getPath()), dir.getPath() + "/", zip.getPath()));
        String zipOut = extract(zip, null);
        assertEquals("alpha", TestWait.read(new File(zipOut, "a.txt")));
        assertEquals("beta", TestWait.read(new File(zipOut, "b.txt")));

        File tgz = new File(dir, "bundle.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
            for (File f : new File[]{a, b}) {
                tar.putArchiveEntry(new TarArchiveEntry(f, "docs/" + f.getName()));
                tar.write(Files.readAllBytes(f.toPath()));
                tar.closeArchiveEntry();
            }
        }
        String tarOut = extract(tgz, null);
        assertEquals("beta", TestWait.read(new File(tarOut, "docs/b.txt")));

        File sevenZ = new File(dir, "seven.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            for (File f : new File[]{a, b}) {
                out.putArchiveEntry(out.createArchiveEntry(f, f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeArchiveEntry();
            }
        }
        String sevenOut = extract(sevenZ, null);
        assertEquals("alpha", TestWait.read(new File(sevenOut, "a.txt")));

        File bz2 = new File(dir, "single.txt.bz2");
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(bz2))) {
            out.write("gamma".getBytes());
        }
        extract(bz2, null);
        assertEquals("gamma", TestWait.read(new File(dir, "out/single.txt")));
    }

    /** A RAR 4 archive that stores the given files uncompressed. */
    private static void writeStoredRar(File rar, File... files) throws Exception {
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(rar))) {
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
            writeBlock(out, java.nio.ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0).array());
            for (File f : files) {
                byte[] data = Files.readAllBytes(f.toPath());
                byte[] name = f.getName().getBytes("US-ASCII");
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(data);
                writeBlock(out, java.nio.ByteBuffer.allocate(30 + name.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + name.length))
                        .putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                        .putInt(0x50210000).put((byte) 20).put((byte) 0x30).putShort((short) name.length)
                        .putInt(0x20).put(name).array());
                out.write(data);
            }
            out.write(new byte[]{(byte) 0xc4, 0x3d, 0x7b, 0x00, 0x40, 0x07, 0x00});
        }
    }

    private static void writeBlock(java.io.DataOutputStream out, byte[] header) throws Exception {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(header);
        out.write((int) crc.getValue() & 0xff);
        out.write(((int) crc.getValue() >> 8) & 0xff);
        out.write(header);
    }

    @Test
    public void extractsRar() throws Exception {
        File rar = new File(dir, "stored.rar");
        writeStoredRar(rar, TestWait.write(dir, "a.txt", "alpha"), TestWait.write(dir, "b.txt", "beta"));
        String out = extract(rar, null);
        assertEquals("alpha", TestWait.read(new File(out, "a.txt")));
        assertEquals("beta", TestWait.read(new File(out, "b.txt")));
    }

    @Test
    public void wrongPasswordNeedsPassword() throws Exception {
        File a = TestWait.write(dir, "a.txt", "alpha");
        File b = TestWait.write(dir, "b.txt", "beta");
        File zip = new File(dir, "locked.zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        new ZipFile(zip, "secret".toCharArray()).addFiles(Arrays.asList(a, b), params);

        for (String wrong : new String[]{null, "wrong"}) {
            ArchiveExtractor extractor = new ArchiveExtractor(entry -> { });
            extractor.password = wrong;
            assertFalse(extractor.extract(zip.getPath(), dir.getPath() + "/"));
            assertEquals(ArchiveExtractor.ExtractStatus.NeedPassword, extractor.status);
        }
        String out = extract(zip, "secret");
        assertEquals("beta", TestWait.read(new File(out, "b.txt")));
    }

    @Test
    public void detectsTheCharsetOfEntryNames() throws Exception {
        dir.mkdirs();
        File zip = new File(dir, "names.zip");
        List<String> names = Arrays.asList("中文文件名称一号.txt", "中文文件名称二号.txt", "数据报告汇总表格.txt");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
            out.setEncoding("GBK");
            out.setUseLanguageEncodingFlag(false);
            for (String name : names) {
                out.putArchiveEntry(new ZipArchiveEntry(name));
                out.write(name.getBytes("GBK"));
                out.closeArchiveEntry();
            }
        }
        String charset = new ArchiveExtractor(entry -> { }).detectFileNameEncoding(zip.getPath());
        ZipFile read = new ZipFile(zip);
        read.setCharset(Charset.forName(charset));
        List<String> found = new ArrayList<>();
        for (FileHeader header : read.getFileHeaders()) {
            found.add(header.getFileName());
        }
        assertEquals(charset, names, found);
    }
}
