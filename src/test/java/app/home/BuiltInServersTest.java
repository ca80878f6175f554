package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ViewIds2;
import app.ftp.FtpServerController;
import app.util.TestWait;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The built-in server screen starts the HTTP and FTP servers; a real client uses each on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInServersTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8));

    @Test
    public void startsServesAndStops() throws Exception {
        File home = Files.createTempDirectory("srvhome").toFile();
        TestWait.write(new File(home, "docs"), "a.txt", "hello");
        int ftpPort = freePort(), httpPort = freePort();

        AppCompatActivity activity = activities.start(Robolectric.buildActivity(AppCompatActivity.class));
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        ServerSettingsFragment frag = new ServerSettingsFragment();
        frag.show(activity.getSupportFragmentManager(), "BuiltInServerFragment");
        shadowOf(Looper.getMainLooper()).idle();
        View v = frag.requireView();
        ((EditText) v.findViewById(ViewIds2.usernameInput)).setText("tester");
        ((EditText) v.findViewById(ViewIds2.passwordInput)).setText("secret");
        ((EditText) v.findViewById(ViewIds2.ftpPortInput)).setText(String.valueOf(ftpPort));
        ((EditText) v.findViewById(ViewIds2.httpPortInput)).setText(String.valueOf(httpPort));
        ((TextView) v.findViewById(ViewIds2.homePathInput)).setText(home.getPath());
        v.findViewById(ViewIds2.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(FtpServerController.getInstance().isRunning());
            String shown = ((TextView) v.findViewById(ViewIds2.httpUrlText)).getText().toString();
            assertTrue(shown, shown.startsWith("http://") && shown.endsWith(":" + httpPort));
            assertTrue(((TextView) v.findViewById(ViewIds2.ftpUrlText)).getText().toString().endsWith(":" + ftpPort));

            String base = "http://127.0.0.1:" + httpPort;
            assertEquals(401, open(base + "/list?path=/", null).getResponseCode());
            assertTrue(text(open(base + "/", AUTH)).contains("<title>"));
            assertEquals("[{\"path\":\"/docs/\",\"name\":\"docs\"}]", text(open(base + "/list?path=/", AUTH)).replace("\"name\":\"docs\",\"path\":\"/docs/\"", "\"path\":\"/docs/\",\"name\":\"docs\""));
            assertEquals("hello", text(open(base + "/download?path=/docs/a.txt", AUTH)));
            assertEquals(200, post(base + "/create", "application/x-www-form-urlencoded", "path=/new".getBytes()).getResponseCode());
            assertTrue(new File(home, "new").isDirectory());
            String b = "----b0undary";
            String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"up.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nuploaded\r\n--" + b + "--\r\n";
            assertEquals(200, post(base + "/upload?path=/new&files[]=up.txt", "multipart/form-data; boundary=" + b,
                    body.getBytes(StandardCharsets.UTF_8)).getResponseCode());
            assertEquals("uploaded", TestWait.read(new File(home, "new/up.txt")));
            // A file named like an existing folder leaves the folder and its files alone.
            post(base + "/upload?path=/&files[]=new", "multipart/form-data; boundary=" + b,
                    body.replace("up.txt", "new").getBytes(StandardCharsets.UTF_8)).getResponseCode();
            assertEquals("uploaded", TestWait.read(new File(home, "new/up.txt")));
            assertTrue(text(open(base + "/app.js", AUTH)).contains("list?path="));
            assertEquals(200, post(base + "/move", "application/x-www-form-urlencoded", "oldPath=/new/up.txt&newPath=/new/moved.txt".getBytes()).getResponseCode());
            assertEquals("uploaded", TestWait.read(new File(home, "new/moved.txt")));
            assertEquals(200, post(base + "/delete", "application/x-www-form-urlencoded", "path=/docs/a.txt".getBytes()).getResponseCode());
            assertFalse(new File(home, "docs/a.txt").exists());
            assertEquals(403, open(base + "/download?path=/../x", AUTH).getResponseCode());

            FTPClient ftp = new FTPClient();
            ftp.connect("127.0.0.1", ftpPort);
            assertFalse(ftp.login("anonymous", "a@b"));
            assertTrue(ftp.login("tester", "secret"));
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            FTPFile[] files = ftp.listFiles("/new");
            assertEquals(1, files.length);
            assertEquals("moved.txt", files[0].getName());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            assertTrue(ftp.retrieveFile("/new/moved.txt", got));
            assertEquals("uploaded", got.toString("UTF-8"));
            assertTrue(ftp.storeFile("/docs/put.txt", new ByteArrayInputStream("put".getBytes())));
            assertEquals("put", TestWait.read(new File(home, "docs/put.txt")));
            ftp.logout();
            ftp.disconnect();
        } finally {
            v.findViewById(ViewIds2.toggleButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(FtpServerController.getInstance().isRunning());
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", httpPort)) {
            throw new AssertionError("HTTP server still listening");
        } catch (java.net.ConnectException expected) {
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static HttpURLConnection open(String url, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        return c;
    }

    private static HttpURLConnection post(String url, String type, byte[] body) throws Exception {
        HttpURLConnection c = open(url, AUTH);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
