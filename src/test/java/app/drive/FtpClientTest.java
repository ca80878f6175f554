package app.drive;

import app.common.StorageProtocol;

import java.io.File;
import java.nio.file.Files;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RemoteFileProvider2 (FTP) through Kit's FTP calls, against Apache FtpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpClientTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        File dir = new File(home, "data");
        RemoteClientScenario.fill(dir);

        DefaultFtpServer server = RemoteClientScenario.ftpServer(home);
        try {
            int port = server.getListener("default").getPort();
            RemoteClientScenario.run(RemoteClientScenario.server(StorageProtocol.ProtocolTypeFTP, port, "tester", "secret", "/data"),
                    dir, false);
        } finally {
            server.stop();
        }
    }
}
