package app.drive;

import app.client.MetadataHelper;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.ServerInfo;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.about.MainActivity;
import app.prefs.AppPreferences;
import app.storage.ServerRepository;
import app.util.StartedActivities;

import com.dropbox.core.android.AuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DropboxProvider through the Dropbox v2 client against CloudServer's Dropbox calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DropboxProviderTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /** Back from the Dropbox sign-in, the main screen's startup checks save the signed-in account. */
    @Test
    public void signInResultBecomesConnection() {
        DropboxProvider.httpRequestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://[^/]+", "http://127.0.0.1:1"), headers, streaming);
            }
        };
        AppPreferences.putIntPref(RuntimeEnvironment.getApplication(), "PRIVACY_POLICY_VERSION_KEY", 1);
        AuthActivity.result = new Intent().putExtra("ACCESS_SECRET", "token").putExtra("UID", "dbid-7");
        activities.start(Robolectric.buildActivity(MainActivity.class));
        ServerInfo saved = null;
        for (ServerInfo s : new ServerRepository(RuntimeEnvironment.getApplication()).getAllServers()) {
            if (s.getProtocol() == StorageProtocol.ProtocolTypeDropbox) saved = s;
        }
        assertEquals("dbid-7", saved.getExtras().get("DROPBOX_UID_KEY"));
        assertEquals(null, AuthActivity.result);
    }

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        try (CloudServer server = new CloudServer("0", "dropbox-token", CloudServer.DROPBOX)) {
            // The SDK names https hosts; this requestor sends each call to the local server instead.
            DropboxProvider.httpRequestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(url.replaceFirst("^https://[^/]+", server.url), headers, streaming);
                }
            };
            ServerInfo info = new ServerInfo();
            info.setId("dropbox-test");
            info.setName("Dropbox");
            info.setProtocol(StorageProtocol.ProtocolTypeDropbox);
            info.put("DROPBOX_ACCESS_TOKEN_KEY", "dropbox-token");
            info.put("DROPBOX_REFRESH_TOKEN_KEY", "refresh");
            info.put("DROPBOX_TOKEN_EXPIRE", String.valueOf(System.currentTimeMillis() + 3_600_000L));
            app.client.FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);
            server.run(client, info, client.getRoot().value, 0);
        }
    }
}
