package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.apache.commons.io.IOUtils;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocalFileProvider, reached through MetadataHelper for the internal storage server. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileProviderTest {

    private FileClient client;
    private ServerInfo server;
    private Metadata folder;

    @Before
    public void setUp() throws Exception {
        server = new ServerInfo();
        server.setId("Local~InternalStorage");
        server.setName("Internal Storage");
        server.setProtocol(StorageProtocol.ProtocolTypeLocal);
        client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);

        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        new File(dir, "sub").mkdirs();
        write(new File(dir, "a.txt"), "alpha");
        write(new File(dir, "b.txt"), "bravo");
        write(new File(dir, "sub/report-2024.pdf"), "pdf");
        folder = Metadata.createLocal(dir.getPath(), true);
    }

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private List<String> names(Metadata dir) {
        Result2<List<Metadata>> result = client.listFiles(dir);
        assertTrue(result.success);
        List<String> names = new ArrayList<>();
        for (Metadata m : result.data) names.add(m.getName());
        Collections.sort(names);
        return names;
    }

    private Metadata child(String name) {
        for (Metadata m : client.listFiles(folder).value) {
            if (m.getName().equals(name)) return m;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listsAFolder() {
        assertTrue(client instanceof LocalFileProvider);
        assertEquals(Arrays.asList("a.txt", "b.txt", "sub"), names(folder));
        assertTrue(child("sub").isFolder());
        assertEquals(5, child("a.txt").getFileSize());
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/",
                client.getRoot().data.getPath());
    }

    @Test
    public void createsAFolderAndAFile() {
        Result2<Metadata> created = client.createFolder(folder, "new folder");
        assertTrue(created.success);
        assertTrue(new File(created.data.getPath()).isDirectory());
        assertTrue(client.createFile(folder, "new.txt").success);
        assertEquals(Arrays.asList("a.txt", "b.txt", "new folder", "new.txt", "sub"), names(folder));
    }

    @Test
    public void anEmptyNameCreatesNothing() {
        assertFalse(client.createFolder(folder, "").success);
        assertFalse(client.createFile(folder, "").success);
        assertEquals(Arrays.asList("a.txt", "b.txt", "sub"), names(folder));
    }

    @Test
    public void renamesAnItem() {
        assertTrue(client.rename(child("a.txt"), "c.txt").success);
        assertEquals(Arrays.asList("b.txt", "c.txt", "sub"), names(folder));
        assertFalse(client.rename(Metadata.createLocal(folder.getPath() + "missing.txt", false), "d.txt").success);
    }

    @Test
    public void deletesItems() {
        assertTrue(client.deleteFiles(Arrays.asList(child("b.txt"), child("sub"))).success);
        assertEquals(Arrays.asList("a.txt"), names(folder));
        assertFalse(new File(folder.getPath(), "sub").exists());
    }

    @Test
    public void aCancelledCopyFailsAndLeavesNoFile() throws Exception {
        write(new File(folder.getPath(), "big.bin"), new String(new char[200000]));
        File copy = new File(folder.getPath(), "copy.bin");
        assertFalse(client.download(child("big.bin"), Metadata.createLocal(copy.getPath(), false),
                (done, total) -> client.cancel()).success);
        assertFalse(copy.exists());
    }

    @Test
    public void searchesByName() {
        final List<Metadata> hits = new ArrayList<>();
        Result2<Void> result = client.search2(folder, "report", new HashSet<String>(), new FileClient.ListCallback() {
            public boolean isCancelled() { return false; }
            public void onResult(List<Metadata> items) { hits.addAll(items); }
            public Metadata match(Metadata item) { return item; }
        });
        assertTrue(result.success);
        assertEquals(1, hits.size());
        assertEquals("report-2024.pdf", hits.get(0).getName());
        assertTrue(hits.get(0).getPath().endsWith("/work/sub/report-2024.pdf"));
    }

    @Test
    public void makesAThumbnailAndOpensAStream() throws Exception {
        File png = new File(folder.getPath(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Metadata pic = child("pic.png");
        Result2<Bitmap> thumb = client.getThumbnail2(pic);
        assertTrue(thumb.success);
        assertTrue(thumb.data.getWidth() <= 200);
        assertTrue(new File(MetadataHelper.getThumbnailMetadata(RuntimeEnvironment.getApplication(), pic, server).getPath()).length() > 0);
        try (InputStream in = client.openStream2(child("a.txt"))) {
            assertEquals("alpha", IOUtils.toString(in, "UTF-8"));
        }
    }
}
