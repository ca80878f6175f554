package app.drive;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.ServerInfo;
import com.box.androidsdk.content.BoxConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BoxStorageProvider through the Box SDK stand-in against CloudServer's Box calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BoxStorageProviderTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        String base = BoxConfig.BASE_URL;
        try (CloudServer server = new CloudServer("0", "box-token", CloudServer.BOX)) {
            BoxConfig.BASE_URL = server.url + "/2.0";
            ServerInfo info = new ServerInfo();
            info.setId("box-test");
            info.setName("Box");
            info.setProtocol(StorageProtocol.ProtocolTypeBox);
            info.put("BOX_USER_ID_KEY", "box-user-1");
            info.put("BOX_ACCESS_TOKEN_KEY", "box-token");
            info.put("BOX_REFRESH_TOKEN_KEY", "refresh");
            FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);
            server.run(client, info, client.getRoot().value, 0);
        } finally {
            BoxConfig.BASE_URL = base;
        }
    }
}
