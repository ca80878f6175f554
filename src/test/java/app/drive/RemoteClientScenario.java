package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.about.MainActivity;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.AppConstants;
import app.common.StorageProtocol;
import app.common.ViewIds2;
import app.dialog.FileActions;
import app.dialog3.ConnectionTypeDialog;
import app.prefs.AppPreferences;
import app.storage.ServerRepository;
import app.util.StartedActivities;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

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
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One walk through a network file client reached by MetadataHelper: the server's folder {@code dir} holds
 * a.txt, b.txt, c.bin and sub/inner.txt; the walk lists, downloads, reads, uploads, creates a folder,
 * renames and deletes, and checks each step on the server's own disk (or the cloud stand-in's drive).
 * A connection added from the start screen, and the opening and download of its files.
 */
public final class RemoteClientScenario {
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

    public static ServerInfo server(StorageProtocol protocol, int port, String user, String password, String path) {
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

    /** Apache FtpServer on 127.0.0.1, started, with user tester/secret (may write) at home; its port is the listener's. */
    public static DefaultFtpServer ftpServer(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        factory.getUserManager().save(user);
        DefaultFtpServer server = (DefaultFtpServer) factory.createServer();
        server.start();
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
        Metadata local = MetadataHelper.getLocalMetadata(RuntimeEnvironment.getApplication(), a, server, false);
        Result2<Void> got = client.download(a, local, null);
        assertTrue("download: " + got.error, got.success);
        assertArrayEquals(A, Files.readAllBytes(new File(local.getPath()).toPath()));
        // a download cancelled (here before its copy loop first looks) fails and leaves no file
        FileClient cancelling = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);
        Metadata partial = MetadataHelper.getLocalMetadata(RuntimeEnvironment.getApplication(), byName.get("c.bin"), server, false);
        cancelling.cancel();
        assertFalse(cancelling.download(byName.get("c.bin"), partial, null).success);
        assertFalse(new File(partial.getPath()).exists());

        // read by offset
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        if (streamRead) {
            try (InputStream in = client.openStream2(a)) {
                byte[] buf = new byte[7];
                int n;
                while ((n = in.read(buf)) > 0) read.write(buf, 0, n);
                assertEquals("end of stream", -1, in.read(buf));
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

    static final byte[] ZIP = "PK\u0003\u0004 pack".getBytes(StandardCharsets.ISO_8859_1);

    /** From the README's start (MainActivity), the connection type dialog's only tile named {@code tile} is clicked. */
    static ActivityController<MainActivity> clickTile(StartedActivities activities, String tile) {
        AppPreferences.putIntPref(RuntimeEnvironment.getApplication(), "PRIVACY_POLICY_VERSION_KEY", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ConnectionTypeDialog dialog = new ConnectionTypeDialog();
        dialog.show(activities.start(controller).getSupportFragmentManager(), "NewConnectionFragment");
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = dialog.requireView().findViewById(ViewIds2.connectionTypeGrid);
        List<Integer> named = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            TextView label = grid.getAdapter().getView(i, null, grid).findViewById(ViewIds2.serverTypeLabel);
            if (tile.equals(label.getText().toString())) named.add(i);
        }
        assertEquals(1, named.size());
        grid.performItemClick(null, named.get(0), named.get(0));
        return controller;
    }

    /**
     * A connection added through {@code tile} ({@code user} does the user's part of the sign-in, then
     * the main screen is back) is named by {@code server}'s account, and its files open and download
     * from {@code server}. Returns the saved connection.
     */
    static ServerInfo addOpenAndDownload(StartedActivities activities, CloudServer server, String tile, Consumer<MainActivity> user) throws Exception {
        ActivityController<MainActivity> controller = clickTile(activities, tile);
        user.accept(controller.get());
        controller.pause().resume();
        ServerInfo[] saved = new ServerInfo[1];
        TestWait.until(() -> {
            // the rename's update rewrites the row's properties: the row is read again once no task runs
            boolean renamed = saved[0] != null, idle = ((ThreadPoolExecutor) AppConstants.threadPool).getActiveCount() == 0;
            for (ServerInfo s : new ServerRepository(controller.get()).getAllServers()) if (server.user.equals(s.getName())) saved[0] = s;
            return renamed && idle;
        });
        FileClient client = MetadataHelper.getFileClient(controller.get(), saved[0]);
        Metadata folder = client.getRoot().value;
        if (saved[0].getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive) folder = client.listFiles(folder).value.get(0); // My Drive
        server.add(server.root, "pack.zip", false, ZIP);
        openAndDownload(controller.get(), saved[0], folder);
        return saved[0];
    }

    /**
     * As taps in the browser: the folder's a.txt opens in the text editor with its text, and its
     * pack.zip, after "Download", lands in Downloads with its bytes.
     */
    static void openAndDownload(MainActivity activity, ServerInfo server, Metadata folder) throws Exception {
        Map<String, Metadata> byName = new HashMap<>();
        for (Metadata m : MetadataHelper.getFileClient(activity, server).listFiles(folder).value) byName.put(m.getName(), m);
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        FileActions actions = new FileActions(activity, host, server, folder, new ArrayList<>(byName.values()));
        actions.open(byName.get("a.txt"));
        TestWait.until(() -> {
            Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
            return editor != null && editor.getView() != null && new String(A, StandardCharsets.UTF_8)
                    .equals(((EditText) editor.getView().findViewById(ViewIds2.editorText)).getText().toString());
        });
        actions.open(byName.get("pack.zip"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pack.zip");
        TestWait.until(() -> got.length() == ZIP.length);
        assertArrayEquals(ZIP, Files.readAllBytes(got.toPath()));
    }

    /** A cloud stand-in of tester@example.com whose drive holds a.txt, b.txt, c.bin and sub/inner.txt. */
    static CloudServer cloud() throws Exception {
        CloudServer server = new CloudServer("tester@example.com");
        server.add(server.add(server.root, "sub", true, null), "inner.txt", false, "inner".getBytes(StandardCharsets.UTF_8));
        server.add(server.root, "a.txt", false, A);
        server.add(server.root, "b.txt", false, "bravo".getBytes(StandardCharsets.UTF_8));
        server.add(server.root, "c.bin", false, new byte[300 * 1024]);
        return server;
    }

    /**
     * On a drive filled by {@link #cloud}: lists {@code folder} (the drive's root; {@code extra} items
     * of the provider's own besides the drive's), downloads a.txt, uploads a 600,000-byte file, makes a
     * folder, renames b.txt and deletes c.bin and sub.
     */
    static void run(CloudServer server, FileClient client, ServerInfo info, Metadata folder, int extra) throws Exception {
        Result2<List<Metadata>> listed = client.listFiles(folder);
        assertTrue("list: " + listed.error, listed.success);
        Map<String, Metadata> byName = new HashMap<>();
        for (Metadata m : listed.value) byName.put(m.getName(), m);
        assertEquals(4 + extra, byName.size());
        assertTrue(byName.get("sub").isFolder());
        assertFalse(byName.get("a.txt").isFolder());
        assertEquals(A.length, byName.get("a.txt").getFileSize());
        assertEquals(300 * 1024, byName.get("c.bin").getFileSize());
        assertEquals(1_700_000_000_000L, byName.get("a.txt").getModifiedTime());

        Metadata a = byName.get("a.txt");
        Metadata local = MetadataHelper.getLocalMetadata(RuntimeEnvironment.getApplication(), a, info, false);
        Result2<Void> got = client.download(a, local, null);
        assertTrue("download: " + got.error, got.success);
        assertArrayEquals(A, Files.readAllBytes(new File(local.getPath()).toPath()));

        File up = File.createTempFile("upload", ".bin");
        byte[] sent = new byte[600_000];
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 31 + i / 977);
        Files.write(up.toPath(), sent);
        Result2<Metadata> uploaded = client.upload(Metadata.createLocal(up.getPath(), false), folder, null);
        assertTrue("upload: " + uploaded.error, uploaded.success);
        synchronized (server) {
            assertArrayEquals(sent, server.root.child(up.getName()).data);
        }

        Result2<Metadata> made = client.createFolder(folder, "made");
        assertTrue("mkdir: " + made.error, made.success);
        assertEquals("made", made.value.getName());
        synchronized (server) {
            assertTrue(server.root.child("made").folder);
        }

        Result2<Void> renamed = client.rename(byName.get("b.txt"), "b2.txt");
        assertTrue("rename: " + renamed.error, renamed.success);
        synchronized (server) {
            assertNull(server.root.child("b.txt"));
            assertEquals("bravo", new String(server.root.child("b2.txt").data, StandardCharsets.UTF_8));
        }

        Result2<Void> deleted = client.deleteFiles(new ArrayList<>(Arrays.asList(byName.get("c.bin"), byName.get("sub"))));
        assertTrue("delete: " + deleted.error, deleted.success);
        synchronized (server) {
            assertNull(server.root.child("c.bin"));
            assertNull(server.root.child("sub"));
            assertEquals(5, server.byId.size());
        }

        Result2<List<Metadata>> again = client.listFiles(folder);
        assertTrue(again.success);
        TreeSet<String> names = new TreeSet<>();
        for (Metadata m : again.value) names.add(m.getName());
        assertTrue(names.containsAll(Arrays.asList("a.txt", "b2.txt", "made", up.getName())));
        assertEquals(4 + extra, names.size());
    }
}
