package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** GoogleDriveProvider through the Drive v3 client against CloudServer's Drive calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleDriveProviderTest.ShadowGoogleAuthUtil.class)
public class GoogleDriveProviderTest {

    /** The Google sign-in service: hands out the test's token for the device's account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            return "tester@example.com".equals(accountName) ? "drive-token" : null;
        }
    }

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("tester@example.com", "com.google"));
        try (CloudServer server = new CloudServer("root", "drive-token", CloudServer.DRIVE)) {
            GoogleDriveProvider.rootUrl = server.url + "/";
            ServerInfo info = new ServerInfo();
            info.setId("gdrive-test");
            info.setName("Drive");
            info.setProtocol(StorageProtocol.ProtocolTypeGoogleDrive);
            info.put("GDRIVE_USER_ID_KEY", "tester@example.com");
            FileClient client = MetadataHelper.getFileClient(context, info);

            List<Metadata> tops = client.listFiles(client.getRoot().value).value;
            assertEquals(4, tops.size());
            Metadata myDrive = tops.get(0);
            assertEquals("root", myDrive.getPath());

            ByteArrayOutputStream tail = new ByteArrayOutputStream();
            Metadata a = null;
            for (Metadata m : client.listFiles(myDrive).value) if (m.getName().equals("a.txt")) a = m;
            assertTrue(client.resumeDownload(a, 6, chunk -> { if (chunk != null) tail.write(chunk, 0, chunk.length); return chunk != null; }));
            assertArrayEquals(Arrays.copyOfRange(CloudServer.A, 6, CloudServer.A.length), tail.toByteArray());
            ByteArrayOutputStream streamed = new ByteArrayOutputStream();
            try (InputStream in = client.openStream2(a)) {
                byte[] buf = new byte[7];
                for (int n; (n = in.read(buf)) > 0; ) streamed.write(buf, 0, n);
            }
            assertArrayEquals(CloudServer.A, streamed.toByteArray());

            server.run(client, info, myDrive, 0);
        } finally {
            GoogleDriveProvider.rootUrl = null;
        }
    }
}
