package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.cachemgr.DiskDataCache;
import app.cachemgr.FileCacheLoader;
import app.storage.FileWatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a watched file reports its change; a byte range is read through the disk cache. */
@RunWith(RobolectricTestRunner.class)
public class WatchAndCacheTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void watchesAFileForChanges() throws Exception {
        File file = new File(folder("watch"), "doc.txt");
        FileUtils.write(file, "first", "UTF-8");
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        AtomicReference<String> changed = new AtomicReference<>();
        FileWatcher.getInstance().watch(file.getPath(), server, Metadata.createLocal(file.getPath(), false),
                (path, info, metadata) -> {
                    changed.set(path);
                    return true;
                });
        FileUtils.write(file, "second version", "UTF-8");
        // stop() checks once more before it clears the watches
        FileWatcher.getInstance().stop();
        await(() -> changed.get() != null);
        assertEquals(file.getPath(), changed.get());
    }

    @Test
    public void readsByteRangesThroughTheCache() throws Exception {
        File file = new File(folder("cache"), "data.bin");
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        FileUtils.writeByteArrayToFile(file, data);
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        FileCacheLoader loader = FileCacheLoader.getInstance(host, server, Metadata.createLocal(file.getPath(), false));

        // a fetched range lands in the disk cache by offset; reads inside it are served from there
        DiskDataCache cache = DiskDataCache.getInstance(host);
        cache.write(4096, java.util.Arrays.copyOfRange(data, 4096, 8192));
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 5000, 6000), loader.read(1000, 5000, false));
        assertNotNull(cache.read(4096, 4096));
        // another file empties the cache
        FileCacheLoader.getInstance(host, server, Metadata.createLocal(file.getPath() + ".other", false));
        assertEquals(null, cache.read(5000, 1000));
    }
}
