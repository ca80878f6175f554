package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root browser (LocalFileSystem) through its shell, reached through MetadataHelper for the Local~Root server. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileSystemTest {

    private FileClient client;
    private Metadata folder;

    private List<Metadata> list() throws Exception {
        List<Metadata> items = ((LocalFileSystem) client).listDirectory(folder);
        assertNotNull("the shell listing failed", items);
        return items;
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (Metadata m : list()) names.add(m.getName());
        Collections.sort(names);
        return names;
    }

    private Metadata child(String name) throws Exception {
        for (Metadata m : list()) if (m.getName().equals(name)) return m;
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listsCreatesRenamesCopiesAndDeletesThroughTheShell() throws Exception {
        ServerInfo server = new ServerInfo();
        server.setId("Local~Root");
        server.setProtocol(StorageProtocol.ProtocolTypeLocal);
        client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);
        assertTrue(client instanceof LocalFileSystem);

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "root test");
        new File(dir, "sub.d").mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
        Files.write(new File(dir, "b b.txt").toPath(), "bravo!".getBytes("UTF-8"));
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other/target.d");
        target.mkdirs();
        Files.createSymbolicLink(new File(dir, "link").toPath(), target.toPath());
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            big.setLength(3_000_000_000L); // sparse: a size past 2 GiB, read as a long
        }
        folder = Metadata.createLocal(dir.getPath(), true);
        assertEquals(3_000_000_000L, child("big.bin").getFileSize());
        assertTrue(new File(dir, "big.bin").delete());

        assertEquals(Arrays.asList("a.txt", "b b.txt", "link", "sub.d"), names());
        Metadata a = child("a.txt");
        assertEquals(5, a.getFileSize());
        assertTrue(Math.abs(new File(dir, "a.txt").lastModified() - a.getModifiedTime()) < 60000);
        assertTrue(child("sub.d").isFolder());
        assertTrue(child("link").isFolder());
        assertFalse(child("b b.txt").isFolder());
        assertEquals(dir.getPath() + "/sub.d/", child("sub.d").getPath());

        Metadata created = client.createFolder(folder, "new dir").data;
        assertTrue(new File(dir, "new dir").isDirectory());
        assertTrue(client.createFile(folder, "empty.txt").success);
        assertTrue(client.rename(child("a.txt"), "c.txt").success);
        assertTrue(client.upload(child("b b.txt"), created, null).success);
        assertEquals("bravo!", new String(Files.readAllBytes(new File(dir, "new dir/b b.txt").toPath()), "UTF-8"));
        assertTrue(client.download(child("c.txt"), Metadata.createLocal(dir.getPath() + "/copy.txt", false), null).success);
        assertEquals("alpha", new String(Files.readAllBytes(new File(dir, "copy.txt").toPath()), "UTF-8"));
        assertEquals(Arrays.asList("b b.txt", "c.txt", "copy.txt", "empty.txt", "link", "new dir", "sub.d"), names());

        assertTrue(client.deleteFiles(Arrays.asList(child("new dir"), child("copy.txt"))).success);
        assertEquals(Arrays.asList("b b.txt", "c.txt", "empty.txt", "link", "sub.d"), names());
        assertTrue(new File(dir, "sub.d").isDirectory());
    }
}
