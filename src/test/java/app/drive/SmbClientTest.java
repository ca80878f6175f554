package app.drive;

import static org.junit.Assert.assertTrue;

import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SmbFileProvider through Kit's SMB calls, against Debian's smbd on a high port of 127.0.0.1 (samba installed). */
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
