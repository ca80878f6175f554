package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.about.MainActivity;
import app.client.MetadataHelper;
import app.common.StorageProtocol;
import app.storage.ServerRepository;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.ServerInfo;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * The sign-in page's redirect with the stand-in's code comes back to AuthActivity, which trades it for
     * tokens; the main screen saves the account. Once expired, its token is refreshed at the next listing.
     */
    @Test
    public void signInFromTheDialogBecomesConnection() throws Exception {
        ServerInfo saved = RemoteClientScenario.addOpenAndDownload(activities, server, "Dropbox",
                activity -> redirect(activity, server.authorize(server.user)));
        assertEquals(null, AuthActivity.result);
        String token = saved.getString("DROPBOX_ACCESS_TOKEN_KEY");
        saved.setId("expired");
        saved.put("DROPBOX_TOKEN_EXPIRE", "0");
        app.client.FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), saved);
        assertTrue(client.listFiles(client.getRoot().value).success);
        assertNotEquals(token, saved.getString("DROPBOX_ACCESS_TOKEN_KEY"));
        // no link is given out for a file that is not there
        com.alrinex.fileexplorer.Metadata missing = client.getRoot().value.clone();
        missing.setRawPath("/not-there.txt");
        assertFalse(client.getShareUrl(missing).success);
    }

    @Test
    public void codeNotGivenOutSavesNoConnection() {
        ActivityController<MainActivity> main = RemoteClientScenario.clickTile(activities, "Dropbox");
        redirect(main.get(), "not-given-out");
        main.pause().resume();
        assertEquals(0, new ServerRepository(main.get()).getAllServers().size());
    }

    /** AuthActivity, started from {@code main}, opens the sign-in page, whose redirect (as the browser's) brings {@code code}. */
    private void redirect(MainActivity main, String code) {
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity());
        String state = shadowOf(activities.start(auth)).getNextStartedActivity().getData().getQueryParameter("state");
        auth.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2code:&oauth_token_secret="
                + code + "&uid=" + CloudServer.accountId(server.user) + "&state=" + Uri.encode(state)))).resume();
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
