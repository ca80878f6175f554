package app.drive;

import static org.junit.Assert.assertNull;

import android.os.Looper;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;
import app.storage.ServerRepository;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.ServerInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** OneDriveProvider through the Graph client against the cloud stand-in's Graph calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveProviderTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void signInFromTheDialogBecomesConnection() throws Exception {
        try (CloudServer server = RemoteClientScenario.cloud()) {
            OneDriveProvider.serviceRoot = server.url + "/v1.0";
            RemoteClientScenario.addOpenAndDownload(activities, server, "OneDrive", activity -> { });
        } finally {
            OneDriveProvider.serviceRoot = null;
        }
    }

    /** With no sign-in page to reach, the user can only close it: the cancel shows no error and saves nothing. */
    @Test
    public void cancelledSignInShowsNoError() {
        RemoteClientScenario.clickTile(activities, "OneDrive");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (ServerInfo s : new ServerRepository(RuntimeEnvironment.getApplication()).getAllServers()) {
            if (s.getProtocol() == StorageProtocol.ProtocolTypeOneDrive) throw new AssertionError("saved " + s.getName());
        }
    }

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        try (CloudServer server = RemoteClientScenario.cloud()) {
            OneDriveProvider.serviceRoot = server.url + "/v1.0";
            ServerInfo info = new ServerInfo();
            info.setId("onedrive-test");
            info.setName("OneDrive");
            info.setProtocol(StorageProtocol.ProtocolTypeOneDrive);
            info.put("ONEDRIVE_ACCESS_TOKEN_KEY", server.signIn(server.user));
            info.put("ONEDRIVE_EXPIRES_KEY", String.valueOf(System.currentTimeMillis() + 3_600_000L));
            FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);
            // The root listing adds the provider's own "shared with me" folder.
            RemoteClientScenario.run(server, client, info, client.getRoot().value, 1);
        } finally {
            OneDriveProvider.serviceRoot = null;
        }
    }
}
