package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * One walk through a network file client reached by MetadataHelper: the server's folder {@code dir} holds
 * a.txt, b.txt, c.bin and sub/inner.txt; the walk lists, downloads, reads, uploads, creates a folder,
 * renames and deletes, and checks each step on the server's own disk.
 */
final class RemoteClientScenario {
    static final byte[] A = "alpha file content\n".getBytes(StandardCharsets.UTF_8);

    private RemoteClientScenario() {
    }

    static void fill(File dir) throws Exception {
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), A);
        Files.write(new File(dir, "b.txt").toPath(), "bravo".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "c.bin").toPath(), new byte[300 * 1024]);
        Files.write(new File(dir, "sub/inner.txt").toPath(), "inner".getBytes(StandardCharsets.UTF_8));
    }

    static ServerInfo server(StorageProtocol protocol, int port, String user, String password, String path) {
        ServerInfo server = new ServerInfo();
        server.setId("net-" + protocol.name());
        server.setName("Test " + protocol.name());
        server.setProtocol(protocol);
        server.put("HOST", "127.0.0.1");
        server.put("SMB_SERVER_PORT", String.valueOf(port));
        server.put("SMB_USER_NAME_KEY", user);
        server.put("SMB_PASSWORD_KEY", password);
        server.put("PATH", path);
        return server;
    }

    /** {@code streamRead}: read a.txt through openStream2 (else through resumeDownload). */
    static void run(ServerInfo server, File dir, boolean streamRead) throws Exception {
        FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);
        Metadata root = client.getRoot().value;

        Result2<List<Metadata>> listed = client.listFiles(root);
        assertTrue("list: " + listed.error, listed.success);
        Map<String, Metadata> byName = new HashMap<>();
        for (Metadata m : listed.value) byName.put(m.getName(), m);
        assertEquals(new java.util.HashSet<>(Arrays.asList("a.txt", "b.txt", "c.bin", "sub")), byName.keySet());
        assertTrue(byName.get("sub").isFolder());
        assertFalse(byName.get("a.txt").isFolder());
        assertEquals(A.length, byName.get("a.txt").getFileSize());
        assertEquals(300 * 1024, byName.get("c.bin").getFileSize());
        assertTrue(byName.get("a.txt").getModifiedTime() > 1_000_000_000_000L);

        // download
        Metadata a = byName.get("a.txt");
        Metadata local = MetadataHelper.getLocalMetadata(RuntimeEnvironment.getApplication(), a, server, true);
        Result2<Void> got = client.download(a, local, null);
        assertTrue("download: " + got.error, got.success);
        assertArrayEquals(A, Files.readAllBytes(new File(local.getPath()).toPath()));

        // read by offset
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        if (streamRead) {
            try (InputStream in = client.openStream2(a)) {
                byte[] buf = new byte[7];
                int n;
                while ((n = in.read(buf)) > 0) read.write(buf, 0, n);
            }
            assertArrayEquals(A, read.toByteArray());
        } else {
            assertTrue(client.resumeDownload(a, 6, chunk -> { read.write(chunk, 0, chunk.length); return true; }));
            assertArrayEquals(Arrays.copyOfRange(A, 6, A.length), read.toByteArray());
        }

        // upload
        File up = File.createTempFile("upload", ".txt");
        Files.write(up.toPath(), "uploaded bytes".getBytes(StandardCharsets.UTF_8));
        Metadata upLocal = Metadata.createLocal(up.getPath(), false);
        Result2<Metadata> sent = client.upload(upLocal, root, null);
        assertTrue("upload: " + sent.error, sent.success);
        assertEquals("uploaded bytes", new String(Files.readAllBytes(new File(dir, up.getName()).toPath()), StandardCharsets.UTF_8));

        // create folder
        Result2<Metadata> made = client.createFolder(root, "made");
        assertTrue("mkdir: " + made.error, made.success);
        assertTrue(new File(dir, "made").isDirectory());

        // rename
        Result2<Void> renamed = client.rename(byName.get("b.txt"), "b2.txt");
        assertTrue("rename: " + renamed.error, renamed.success);
        assertFalse(new File(dir, "b.txt").exists());
        assertEquals("bravo", new String(Files.readAllBytes(new File(dir, "b2.txt").toPath()), StandardCharsets.UTF_8));

        // delete a file and a folder with contents
        List<Metadata> doomed = new ArrayList<>(Arrays.asList(byName.get("c.bin"), byName.get("sub")));
        Result2<Void> deleted = client.deleteFiles(doomed);
        assertTrue("delete: " + deleted.error, deleted.success);
        assertFalse(new File(dir, "c.bin").exists());
        assertFalse(new File(dir, "sub").exists());

        Result2<List<Metadata>> again = client.listFiles(root);
        assertTrue(again.success);
        List<String> names = new ArrayList<>();
        for (Metadata m : again.value) names.add(m.getName());
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "b2.txt", "made", up.getName()), names);
        assertNotNull(root.getPath());
    }
}
