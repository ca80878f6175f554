package app.drive;

import app.common.StorageProtocol;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RemoteFileProvider (SFTP) through Kit's SFTP calls, against Apache MINA sshd on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SftpClientTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        File home = Files.createTempDirectory("sftp").toFile();
        File dir = new File(home, "data");
        RemoteClientScenario.fill(dir);

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home, "hostkey").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        try {
            RemoteClientScenario.run(RemoteClientScenario.server(StorageProtocol.ProtocolTypeSFTP, sshd.getPort(), "tester", "secret", "/data"),
                    dir, true);
        } finally {
            sshd.stop(true);
        }
    }
}
