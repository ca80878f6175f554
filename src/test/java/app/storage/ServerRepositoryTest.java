package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.common.StorageProtocol;

import com.alrinex.fileexplorer.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saved servers survive a new repository, and a server exports to the sync JSON and imports back. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepositoryTest {

    @Test
    public void savesExportsAndImportsServers() {
        Context context = RuntimeEnvironment.getApplication();
        ServerInfo ftp = new ServerInfo();
        ftp.setId("ftp-1");
        ftp.setName("Home FTP");
        ftp.setProtocol(StorageProtocol.ProtocolTypeFTP);
        ftp.put("HOST", "127.0.0.1");
        ftp.put("SMB_SERVER_PORT", "2121");
        ftp.put("SMB_USER_NAME_KEY", "tester");
        ftp.put("SMB_PASSWORD_KEY", "s3cret");
        ftp.put("PATH", "/data");
        new ServerRepository(context).addServer(ftp);

        ServerRepository repo = new ServerRepository(context);
        ServerInfo saved = repo.getServerInfo("ftp-1");
        assertEquals("Home FTP", saved.getName());
        assertEquals(StorageProtocol.ProtocolTypeFTP, saved.getProtocol());
        assertEquals("s3cret", saved.getString("SMB_PASSWORD_KEY"));
        assertEquals("1", saved.getString("SERVERINFO_SORT_ID"));
        assertTrue(saved.getLastUpdate() > 0);
        assertEquals(1, repo.getAllServers().stream().filter(s -> s.getId().equals("ftp-1")).count());

        long account = 4242L;
        String json = ServerConfigCodec.toJson(context, saved, account);
        assertTrue(json, json.contains("\"host\":\"127.0.0.1\"") && !json.contains("s3cret"));
        String sent = ConnectionSync.encryptPayload(context, json, account);
        assertNotEquals(json, sent);
        ServerInfo imported = new ServerInfo();
        assertTrue(ServerConfigCodec.loadServerInfo(context, imported, ConnectionSync.decryptPayload(context, sent, account), account));
        assertEquals("ftp-1", imported.getId());
        assertEquals("Home FTP", imported.getName());
        assertEquals(StorageProtocol.ProtocolTypeFTP, imported.getProtocol());
        assertEquals("s3cret", imported.getString("SMB_PASSWORD_KEY"));
        assertEquals("tester", imported.getString("SMB_USER_NAME_KEY"));
        assertEquals("2121", imported.getString("SMB_SERVER_PORT"));
        assertEquals("/data", imported.getString("PATH"));

        imported.setName("Renamed");
        repo.updateServer(imported);
        assertEquals("Renamed", repo.getServerInfo("ftp-1").getName());
        assertEquals("s3cret", repo.getServerInfo("ftp-1").getString("SMB_PASSWORD_KEY"));

        // Connection sync is for paid accounts only: unpaid, it does nothing.
        ConnectionSync.requestSyncIfAllowed(context, true);
        repo.deleteServer(imported);
        assertNull(repo.getServerInfo("ftp-1"));
    }
}
