package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GoogleDriveProvider through the Drive v3 client against the cloud stand-in's Drive calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveProviderTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private CloudServer server;

    @Before
    public void start() throws Exception {
        server = RemoteClientScenario.cloud();
        GoogleDriveProvider.rootUrl = server.url + "/";
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("tester@example.com", "com.google"));
    }

    @After
    public void stop() {
        server.close();
        GoogleDriveProvider.rootUrl = null;
    }

    @Test
    public void accountPickedInTheDialogBecomesConnection() throws Exception {
        RemoteClientScenario.addOpenAndDownload(activities, server, "Google Drive", activity -> {
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
        });
    }

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        ServerInfo info = new ServerInfo();
        info.setId("gdrive-test");
        info.setName("Drive");
        info.setProtocol(StorageProtocol.ProtocolTypeGoogleDrive);
        info.put("GDRIVE_USER_ID_KEY", "tester@example.com");
        FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), info);

        List<Metadata> tops = client.listFiles(client.getRoot().value).value;
        assertEquals(4, tops.size());
        Metadata myDrive = tops.get(0);
        assertEquals("root", myDrive.getPath());

        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        Metadata a = null;
        for (Metadata m : client.listFiles(myDrive).value) if (m.getName().equals("a.txt")) a = m;
        assertTrue(client.resumeDownload(a, 6, chunk -> { if (chunk != null) tail.write(chunk, 0, chunk.length); return chunk != null; }));
        assertArrayEquals(Arrays.copyOfRange(RemoteClientScenario.A, 6, RemoteClientScenario.A.length), tail.toByteArray());
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        try (InputStream in = client.openStream2(a)) {
            byte[] buf = new byte[7];
            for (int n; (n = in.read(buf)) > 0; ) streamed.write(buf, 0, n);
        }
        assertArrayEquals(RemoteClientScenario.A, streamed.toByteArray());

        RemoteClientScenario.run(server, client, info, myDrive, 0);
    }
}
