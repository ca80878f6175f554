package app.drive;

import static org.junit.Assert.assertTrue;

import app.common.StorageProtocol;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NfsFileProvider through Kit's NFS calls, against Debian's nfs-ganesha (VFS) exporting a temp folder on
 * 127.0.0.1; it registers its ports with the rpcbind that .ci/run starts on 127.0.0.1:111.
 */
@RunWith(RobolectricTestRunner.class)
public class NfsClientTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        File base = Files.createTempDirectory("nfs").toFile();
        File dir = new File(base, "export");
        RemoteClientScenario.fill(dir);
        new File(base, "recovery").mkdirs();
        File conf = new File(base, "ganesha.conf");
        File log = new File(base, "ganesha.log");
        Files.write(conf.toPath(), ("NFS_CORE_PARAM { Protocols = 3; Bind_addr = 127.0.0.1; NFS_Port = " + freePort()
                + "; MNT_Port = " + freePort() + "; Enable_NLM = false; Enable_RQUOTA = false; Enable_UDP = false; }\n"
                + "NFSV4 { RecoveryRoot = " + base + "/recovery; Graceless = true; }\n"
                + "NFS_KRB5 { Active_krb5 = false; }\n"
                + "EXPORT { Export_Id = 1; Path = " + dir + "; Pseudo = " + dir + "; Protocols = 3; Transports = TCP;"
                + " Access_Type = RW; Squash = No_Root_Squash; SecType = sys; FSAL { Name = VFS; } }\n")
                .getBytes(StandardCharsets.UTF_8));
        Process ganesha = new ProcessBuilder("ganesha.nfsd", "-F", "-f", conf.getPath(), "-L", log.getPath(),
                "-p", new File(base, "ganesha.pid").getPath(), "-N", "NIV_EVENT").redirectErrorStream(true)
                .redirectOutput(new File(base, "ganesha.out")).start();
        try {
            for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("SERVER INITIALIZED")); i++) {
                assertTrue("ganesha.nfsd ended", ganesha.isAlive());
                Thread.sleep(100);
            }
            RemoteClientScenario.run(RemoteClientScenario.server(StorageProtocol.ProtocolTypeNfs, 0, "", "", dir.getPath()),
                    dir, true);
        } finally {
            ganesha.destroy();
            if (!ganesha.waitFor(20, TimeUnit.SECONDS)) ganesha.destroyForcibly().waitFor();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
