package app.drive;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.ServerInfo;
import com.box.androidsdk.content.BoxConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BoxStorageProvider through the Box SDK stand-in against the cloud stand-in's Box calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BoxStorageProviderTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private final String base = BoxConfig.BASE_URL;
    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = RemoteClientScenario.cloud();
        BoxConfig.BASE_URL = server.url + "/2.0";
    }

    @After
    public void stop() {
        server.close();
        BoxConfig.BASE_URL = base;
    }

    @Test
    public void signInFromTheDialogBecomesConnection() throws Exception {
        RemoteClientScenario.addOpenAndDownload(activities, server, "Box", activity -> { });
    }

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        ServerInfo info = new ServerInfo();
        info.setId("box-test");
        info.setName("Box");
        info.setProtocol(StorageProtocol.ProtocolTypeBox);
        info.put("BOX_USER_ID_KEY", "box-user-1");
        info.put("BOX_ACCESS_TOKEN_KEY", server.signIn(server.user));
        info.put("BOX_REFRESH_TOKEN_KEY", "refresh");
        FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);
        RemoteClientScenario.run(server, client, info, client.getRoot().value, 0);
    }
}
