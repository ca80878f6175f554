package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A two-way sync job between two local folders, stored through SyncDao and run as the worker runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTransferJobTest {

    @Test
    public void syncsTwoWaysAndFollowsDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File local = new File(SyncPaths.getSyncPath("photos"));
        File remote = new File(root, "Remote");
        TestWait.write(local, "l.txt", "local");
        TestWait.write(new File(remote, "sub"), "r.txt", "remote");

        SyncJob job = new SyncJob();
        job.syncId = UUID.randomUUID().toString();
        job.status = SyncJob.SyncStatus.Initialized;
        job.localServer = new ServerRepository(context).getServerInfo("Local~InternalStorage");
        job.remoteServer = job.localServer;
        job.localFolder = Metadata.createLocal(local.getPath(), true);
        job.remoteFolder = Metadata.createLocal(remote.getPath(), true);
        job.autoSync = true;
        SyncDao dao = new SyncDao(context);
        dao.insertSync(job);

        SyncJob stored = dao.getAutoSyncs().get(0);
        new SyncTransferJob(context, stored).runSync();
        assertEquals(SyncJob.SyncStatus.Success, dao.getSyncStatus(job.syncId));
        assertEquals("local", TestWait.read(new File(remote, "l.txt")));
        assertEquals("remote", TestWait.read(new File(local, "sub/r.txt")));
        assertFalse(new File(remote, "test_1f36ebe4-a6a8-11e8-98d0-529269fb1459.txt").exists());

        assertTrue(new File(remote, "l.txt").delete());
        TestWait.write(local, "n.txt", "new");
        new SyncTransferJob(context, dao.findByLocalFolder("photos")).runSync();
        assertEquals(SyncJob.SyncStatus.Success, dao.getSyncStatus(job.syncId));
        assertFalse(new File(local, "l.txt").exists());
        assertEquals("new", TestWait.read(new File(remote, "n.txt")));
    }

    @Test
    public void syncsWithFtpServerFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File home = java.nio.file.Files.createTempDirectory("syncftp").toFile();
        TestWait.write(new File(home, "shared"), "s.txt", "server");
        File local = new File(SyncPaths.getSyncPath("shared"));
        TestWait.write(local, "l.txt", "local");
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        app.ftp.FtpServerController.getInstance().startServer(port, home.getPath(), "", "");
        try {
            com.alrinex.fileexplorer.ServerInfo ftp = new com.alrinex.fileexplorer.ServerInfo();
            ftp.setId("sync-ftp");
            ftp.setName("FTP");
            ftp.setProtocol(app.common.StorageProtocol.ProtocolTypeFTP);
            ftp.put("HOST", "127.0.0.1");
            ftp.put("SMB_SERVER_PORT", String.valueOf(port));
            ftp.put("PATH", "/");
            new ServerRepository(context).addServer(ftp);

            SyncJob job = new SyncJob();
            job.syncId = UUID.randomUUID().toString();
            job.status = SyncJob.SyncStatus.Initialized;
            job.localServer = new ServerRepository(context).getServerInfo("Local~InternalStorage");
            job.remoteServer = new ServerRepository(context).getServerInfo("sync-ftp");
            job.localFolder = Metadata.createLocal(local.getPath(), true);
            app.client.FileClient client = app.client.MetadataHelper.getFileClient(context, job.remoteServer);
            for (Metadata m : (java.util.List<Metadata>) client.listFiles(client.getRoot().value).value) {
                if (m.getName().equals("shared")) job.remoteFolder = m;
            }
            new SyncDao(context).insertSync(job);
            new SyncTransferJob(context, new SyncDao(context).findByLocalFolder("shared")).runSync();
            assertEquals(SyncJob.SyncStatus.Success, new SyncDao(context).getSyncStatus(job.syncId));
            assertEquals("local", TestWait.read(new File(home, "shared/l.txt")));
            assertEquals("server", TestWait.read(new File(local, "s.txt")));
        } finally {
            app.ftp.FtpServerController.getInstance().stopServer();
        }
    }
}
