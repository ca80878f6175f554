package app.drive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.client.MetadataHelper;
import app.common.StorageProtocol;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.ServerInfo;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DropboxProvider through the Dropbox v2 client against the cloud stand-in's Dropbox calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DropboxProviderTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = RemoteClientScenario.cloud();
        DropboxProvider.httpRequestor = DropboxProvider.requestorTo(server.url);
    }

    @After
    public void stop() {
        server.close();
    }

    /** The Dropbox sign-in page's result (played here) comes back to the main screen, which saves the account. */
    @Test
    public void signInFromTheDialogBecomesConnection() throws Exception {
        RemoteClientScenario.addOpenAndDownload(activities, server, "Dropbox", activity -> {
            assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            AuthActivity.result = new Intent().putExtra("ACCESS_SECRET", server.signIn(server.user)).putExtra("UID", "7")
                    .putExtra("EXPIRES_AT", System.currentTimeMillis() + 3_600_000L);
        });
        assertEquals(null, AuthActivity.result);
    }

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        ServerInfo info = new ServerInfo();
        info.setId("dropbox-test");
        info.setName("Dropbox");
        info.setProtocol(StorageProtocol.ProtocolTypeDropbox);
        info.put("DROPBOX_ACCESS_TOKEN_KEY", server.signIn(server.user));
        info.put("DROPBOX_REFRESH_TOKEN_KEY", "refresh");
        info.put("DROPBOX_TOKEN_EXPIRE", String.valueOf(System.currentTimeMillis() + 3_600_000L));
        app.client.FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);
        RemoteClientScenario.run(server, client, info, client.getRoot().value, 0);
    }
}
