package app.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.TestWait;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With no user name set, the built-in FTP server takes anonymous logins, lists, sends and stores files. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerControllerTest {

    @Test
    public void anonymousListGetPut() throws Exception {
        File home = Files.createTempDirectory("ftphome").toFile();
        TestWait.write(home, "readme.txt", "read me");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerController controller = FtpServerController.getInstance();
        assertTrue(controller.startServer(port, home.getPath(), "", ""));
        try {
            FTPClient ftp = new FTPClient();
            ftp.connect("127.0.0.1", port);
            assertTrue(ftp.login("anonymous", "guest@"));
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            assertArrayEquals(new String[] {"readme.txt"}, ftp.listNames());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            assertTrue(ftp.retrieveFile("readme.txt", got));
            assertEquals("read me", got.toString("UTF-8"));
            assertTrue(ftp.makeDirectory("in"));
            assertTrue(ftp.storeFile("in/new.txt", new ByteArrayInputStream("stored".getBytes())));
            assertEquals("stored", TestWait.read(new File(home, "in/new.txt")));
            ftp.logout();
            ftp.disconnect();
        } finally {
            controller.stopServer();
        }
        assertFalse(controller.isRunning());
    }

    /** With a user set, three wrong passwords in a row close the connection; a new one still logs in. */
    @Test
    public void wrongPasswordsCloseTheConnection() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerController controller = FtpServerController.getInstance();
        assertTrue(controller.startServer(port, Files.createTempDirectory("ftphome").toString(), "tester", "secret"));
        try {
            FTPClient ftp = new FTPClient();
            ftp.connect("127.0.0.1", port);
            for (int i = 0; i < 3; i++) {
                assertFalse(ftp.login("tester", "wrong"));
            }
            boolean fourth;
            try {
                fourth = ftp.login("tester", "secret");
            } catch (IOException closed) {
                fourth = false;
            }
            assertFalse(fourth);
            FTPClient again = new FTPClient();
            again.connect("127.0.0.1", port);
            assertTrue(again.login("tester", "secret"));
            again.disconnect();
        } finally {
            controller.stopServer();
        }
    }
}
