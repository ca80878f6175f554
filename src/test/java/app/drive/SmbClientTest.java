package app.drive;

import static app.explorer.ui.BrowserTestSupport.adapter;
import static app.explorer.ui.BrowserTestSupport.await;
import static app.explorer.ui.BrowserTestSupport.list;
import static app.explorer.ui.BrowserTestSupport.names;
import static app.explorer.ui.BrowserTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import account.UrlBase64Codec;

import app.about.MainActivity;
import app.about.MainActivityTest;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;
import app.common.ViewIds2;
import app.explorer.ui.FolderListFragment;
import app.storage.ServerConfigCodec;
import app.storage.ServerRepository;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * SmbFileProvider through Kit's SMB calls, against Debian's smbd on a high port of 127.0.0.1 (samba installed); from the
 * start, SMB discovery (Kit's NetBIOS calls, nmbd and smbd of .ci/smb-discovery) and sharing a connection by QR.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbClientTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        File base = Files.createTempDirectory("smb").toFile();
        File share = new File(base, "share");
        File dir = new File(share, "data");
        RemoteClientScenario.fill(dir);
        for (String d : new String[]{"private", "lock", "state", "cache", "run", "ncalrpc"}) new File(base, d).mkdirs();
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File conf = new File(base, "smb.conf");
        String b = base.getPath();
        Files.write(conf.toPath(), ("[global]\n"
                + "smb ports = " + port + "\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\n"
                + "server role = standalone server\nmap to guest = never\nload printers = no\nprinting = bsd\n"
                + "printcap name = /dev/null\ndisable spoolss = yes\nserver min protocol = SMB2_02\n"
                + "private dir = " + b + "/private\nlock directory = " + b + "/lock\nstate directory = " + b + "/state\n"
                + "cache directory = " + b + "/cache\npid directory = " + b + "/run\nncalrpc dir = " + b + "/ncalrpc\n"
                + "log file = " + b + "/log.smbd\nlog level = 2\npassdb backend = tdbsam:" + b + "/private/passdb.tdb\n"
                + "[share]\npath = " + share.getPath() + "\nread only = no\n").getBytes(StandardCharsets.UTF_8));
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root").redirectErrorStream(true).start();
        passwd.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertTrue(new String(passwd.getInputStream().readAllBytes()), passwd.waitFor() == 0);

        Process smbd = new ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "--configfile=" + conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(base, "smbd.out")).start(); // own session: smbd signals its group on exit
        try {
            waitForPort(port);
            ServerInfo server = RemoteClientScenario.server(StorageProtocol.ProtocolTypeSamba, port, "root", "secret", "/share/data");

            // the server's root lists its shares
            Metadata top = new Metadata();
            top.setRawPath("/");
            top.setFolder(true);
            Result2<List<Metadata>> shares = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server).listFiles(top);
            assertTrue("shares: " + shares.error, shares.success);
            assertTrue(shares.value.stream().anyMatch(m -> m.getName().equals("share") && m.isFolder()));

            RemoteClientScenario.run(server, dir, true);
        } finally {
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
            smbd.waitFor();
        }
    }

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /**
     * From the start: New connection, Windows (SMB), lists the computer that .ci/smb-discovery serves on
     * loopback (Kit's NetBIOS calls); adding it as guest opens its shares and the share its files.
     */
    @Test
    public void discoveryListsAndOpensTheLocalServer() throws Exception {
        Process servers = new ProcessBuilder("bash", ".ci/smb-discovery").redirectErrorStream(true).start();
        assertEquals(new String(servers.getInputStream().readAllBytes()), 0, servers.waitFor());

        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        MainActivityTest.acceptPrivacyPolicy(activity);
        activity.findViewById(R.id.nav_connections).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment connections = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((Toolbar) connections.requireView().findViewById(ViewIds2.toolbar)).getMenu().performIdentifierAction(ViewIds2.menuNewConnection, 0);
        shadowOf(Looper.getMainLooper()).idle();
        GridView types = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewConnectionFragment"))
                .requireView().findViewById(ViewIds2.connectionTypeGrid);
        int windows = 0;
        while (types.getAdapter().getItemId(windows) != 0) windows++;
        types.performItemClick(null, windows, 0);
        shadowOf(Looper.getMainLooper()).idle();

        TableLayout found = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConnectionSettingsFragment"))
                .requireView().findViewById(ViewIds2.serverTable);
        View[] backend = new View[1];
        await(() -> {
            for (int i = 0; i < found.getChildCount(); i++) {
                TextView name = found.getChildAt(i).findViewById(ViewIds2.serverNameView);
                if (name != null && name.getText().toString().equals("BACKEND")) backend[0] = found.getChildAt(i);
            }
            return backend[0] != null;
        });
        backend[0].performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Add as guest

        Fragment[] top = new Fragment[1];
        await(() -> (top[0] = activity.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer)) instanceof FolderListFragment
                && names(adapter(top[0])).contains("public"));
        row(list(top[0]), names(adapter(top[0])).indexOf("public")).performClick();
        await(() -> (top[0] = activity.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer)) instanceof FolderListFragment
                && names(adapter(top[0])).contains("hello.txt"));
    }

    /** Sharing a connection by QR (its menu in the connection list) shows a code that decodes back to the connection. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrShareDecodesBackToTheConnection() throws Exception {
        ServerInfo server = RemoteClientScenario.server(StorageProtocol.ProtocolTypeSamba, 4445, "root", "secret", "/share/data");
        new ServerRepository(RuntimeEnvironment.getApplication()).addServer(server);
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        MainActivityTest.acceptPrivacyPolicy(activity);
        activity.findViewById(R.id.nav_connections).performClick();
        RecyclerView connections = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .requireView().findViewById(ViewIds2.recyclerView);
        View row = null;
        for (int i = 0; row == null; i++) {
            TextView name = row(connections, i).findViewById(ViewIds2.itemName);
            if (name != null && name.getText().toString().equals(server.getName())) row = row(connections, i);
        }
        row.findViewById(ViewIds2.itemMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds2.menuShare));
        shadowOf(Looper.getMainLooper()).idle();

        ImageView image = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("QrcodeShowFragment"))
                .requireView().findViewById(ViewIds2.qrImageView);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
        ServerInfo decoded = new ServerInfo();
        assertTrue(url, ServerConfigCodec.loadServerInfo(activity, decoded,
                UrlBase64Codec.decodeUrlBase64(url.substring(url.indexOf("si=") + 3)), 6234146L));
        assertEquals(server.getName(), decoded.getName());
        assertEquals(StorageProtocol.ProtocolTypeSamba, decoded.getProtocol());
        assertEquals("127.0.0.1", decoded.getExtras().get("HOST"));
        assertEquals("secret", decoded.getExtras().get("SMB_PASSWORD_KEY"));
    }

    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("smbd did not start on port " + port);
    }
}

