package app.drive;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OneDriveProvider through the Graph client against CloudServer's Graph calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveProviderTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        try (CloudServer server = new CloudServer("root-id", "graph-token", CloudServer.GRAPH)) {
            OneDriveProvider.serviceRoot = server.url + "/v1.0";
            ServerInfo info = new ServerInfo();
            info.setId("onedrive-test");
            info.setName("OneDrive");
            info.setProtocol(StorageProtocol.ProtocolTypeOneDrive);
            info.put("ONEDRIVE_ACCESS_TOKEN_KEY", "graph-token");
            info.put("ONEDRIVE_EXPIRES_KEY", String.valueOf(System.currentTimeMillis() + 3_600_000L));
            FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);
            // The root listing adds the provider's own "shared with me" folder.
            server.run(client, info, client.getRoot().value, 1);
        } finally {
            OneDriveProvider.serviceRoot = null;
        }
    }
}
