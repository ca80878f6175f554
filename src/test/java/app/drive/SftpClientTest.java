package app.drive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;
import app.prefs.StoragePaths;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RemoteFileProvider (SFTP) through Kit's SFTP calls, against Apache MINA sshd on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SftpClientTest {

    @Test
    public void listsTransfersAndChangesFiles() throws Exception {
        File home = Files.createTempDirectory("sftp").toFile();
        File dir = new File(home, "data");
        RemoteClientScenario.fill(dir);

        SshServer sshd = sshd(home);
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        sshd.start();
        try {
            RemoteClientScenario.run(RemoteClientScenario.server(StorageProtocol.ProtocolTypeSFTP, sshd.getPort(), "tester", "secret", "/data"),
                    dir, true);
        } finally {
            sshd.stop(true);
        }
    }

    /**
     * Key logon: the passphrase-protected OpenSSH key (RSA, Ed25519) is converted to a PuTTY key (Kit.convertToPPK),
     * which logs on; a key the server doesn't know is refused.
     */
    @Test
    public void keyLogonThroughPuttyKey() throws Exception {
        for (String type : new String[]{"rsa", "ed25519"}) {
            File home = Files.createTempDirectory("sftp").toFile();
            RemoteClientScenario.fill(new File(home, "data"));
            KeyPair key = KeyUtils.generateKeyPair("ssh-" + type, type.equals("rsa") ? 2048 : 256);
            File keyFile = new File(home, "id_" + type);
            OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
            encryption.setPassword("phrase");
            encryption.setCipherType("256");
            try (OutputStream out = new FileOutputStream(keyFile)) {
                OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(key, "test key", encryption, out);
            }

            SshServer sshd = sshd(home);
            sshd.setPublickeyAuthenticator((user, offered, session) -> "tester".equals(user) && KeyUtils.compareKeys(offered, key.getPublic()));
            sshd.start();
            try {
                ServerInfo server = RemoteClientScenario.server(StorageProtocol.ProtocolTypeSFTP, sshd.getPort(), "tester", "phrase", "/data");
                server.put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
                server.put("SFTP_KEY_PATH", keyFile.getPath());
                FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);
                Result2<List<Metadata>> listed = client.listFiles(client.getRoot().value);
                assertTrue("list: " + listed.error, listed.success && listed.value.size() == 4);
                File ppk = new File(StoragePaths.getCachePath(RuntimeEnvironment.getApplication(), false), server.getId() + ".ppk");
                assertTrue(new String(Files.readAllBytes(ppk.toPath())).startsWith("PuTTY-User-Key-File-2: ssh-" + type + "\nEncryption: aes256-cbc"));
                sshd.setPublickeyAuthenticator((user, offered, session) -> false);
                assertFalse(client.listFiles(client.getRoot().value).success);
            } finally {
                sshd.stop(true);
            }
        }
    }

    private static SshServer sshd(File home) {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home, "hostkey").toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        return sshd;
    }
}
