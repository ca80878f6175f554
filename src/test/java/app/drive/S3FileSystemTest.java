package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.about.MainActivity;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S3FileSystem against S3Proxy on 127.0.0.1 over a jclouds filesystem blob store (a folder per bucket). */
@RunWith(RobolectricTestRunner.class)
public class S3FileSystemTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void listsTransfersAndChangesObjects() throws Exception {
        File base = Files.createTempDirectory("s3").toFile();
        File dir = new File(base, "bucket");
        RemoteClientScenario.fill(dir);
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", base.getPath());
        BlobStoreContext store = ContextBuilder.newBuilder("filesystem").overrides(properties).build(BlobStoreContext.class);
        S3Proxy proxy = S3Proxy.builder().blobStore(store.getBlobStore()).endpoint(new java.net.URI("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret key").build();
        proxy.start();
        try {
            while (!"STARTED".equals(proxy.getState())) Thread.sleep(10);
            // as ServerEditDialog saves it: endpoint under HOST, access and secret key as user and password
            ServerInfo server = new ServerInfo();
            server.setId("s3-test");
            server.setName("S3");
            server.setProtocol(StorageProtocol.ProtocolTypeS3);
            server.put("HOST", "http://127.0.0.1:" + proxy.getPort());
            server.put("SMB_USER_NAME_KEY", "access");
            server.put("SMB_PASSWORD_KEY", "secret key");
            FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);

            Metadata root = client.getRoot().value;
            assertEquals("/", root.getPath());
            Result2<List<Metadata>> buckets = client.listFiles(root);
            assertTrue("buckets: " + buckets.error, buckets.success);
            assertEquals(1, buckets.value.size());
            Metadata bucket = buckets.value.get(0);
            assertEquals("/bucket/", bucket.getPath());

            Map<String, Metadata> byName = list(client, bucket);
            assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt", "c.bin", "sub")), byName.keySet());
            assertTrue(byName.get("sub").isFolder());
            assertEquals(RemoteClientScenario.A.length, byName.get("a.txt").getFileSize());
            assertEquals(300 * 1024, byName.get("c.bin").getFileSize());
            assertEquals(new TreeSet<>(Arrays.asList("inner.txt")), list(client, byName.get("sub")).keySet());

            Metadata a = byName.get("a.txt");
            Metadata local = MetadataHelper.getLocalMetadata(RuntimeEnvironment.getApplication(), a, server, true);
            assertTrue(client.download(a, local, null).success);
            assertArrayEquals(RemoteClientScenario.A, Files.readAllBytes(new File(local.getPath()).toPath()));

            // the stream link is a presigned URL on the endpoint
            String link = client.getShareUrl(a).value;
            assertTrue(link, link.startsWith("http://127.0.0.1:" + proxy.getPort() + "/bucket/a.txt?"));
            try (InputStream in = new URL(link).openStream()) {
                assertArrayEquals(RemoteClientScenario.A, in.readAllBytes());
            }

            File up = File.createTempFile("upload", ".txt");
            Files.write(up.toPath(), "uploaded bytes".getBytes(StandardCharsets.UTF_8));
            Result2<Metadata> sent = client.upload(Metadata.createLocal(up.getPath(), false), bucket, null);
            assertTrue("upload: " + sent.error, sent.success);
            assertEquals("/bucket/" + up.getName(), sent.value.getPath());
            assertEquals("uploaded bytes", new String(Files.readAllBytes(new File(dir, up.getName()).toPath()), StandardCharsets.UTF_8));

            Result2<Metadata> made = client.createFolder(bucket, "made");
            assertTrue("mkdir: " + made.error, made.success);
            assertEquals("/bucket/made/", made.value.getPath());
            assertTrue(client.upload(Metadata.createLocal(up.getPath(), false), made.value, null).success);

            assertTrue(client.rename(byName.get("b.txt"), "b2.txt").success);
            assertFalse(new File(dir, "b.txt").exists());
            assertEquals("bravo", new String(Files.readAllBytes(new File(dir, "b2.txt").toPath()), StandardCharsets.UTF_8));
            Metadata madeListed = list(client, bucket).get("made");
            assertTrue(client.rename(madeListed, "made2").success);
            assertEquals(new TreeSet<>(Arrays.asList(up.getName())), list(client, list(client, bucket).get("made2")).keySet());

            assertTrue(client.deleteFiles(new ArrayList<>(Arrays.asList(byName.get("c.bin"), byName.get("sub")))).success);
            assertFalse(new File(dir, "c.bin").exists());
            assertFalse(new File(dir, "sub/inner.txt").exists());
            assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b2.txt", "made2", up.getName())), list(client, bucket).keySet());
            Files.write(new File(dir, "pack.zip").toPath(), RemoteClientScenario.ZIP);
            RemoteClientScenario.openAndDownload(activities.start(Robolectric.buildActivity(MainActivity.class)), server, bucket);
        } finally {
            proxy.stop();
            store.close();
        }
    }

    private static Map<String, Metadata> list(FileClient client, Metadata folder) {
        Result2<List<Metadata>> listed = client.listFiles(folder);
        assertTrue("list " + folder.getPath() + ": " + listed.error, listed.success);
        Map<String, Metadata> byName = new HashMap<>();
        for (Metadata m : listed.value) byName.put(m.getName(), m);
        return byName;
    }
}
