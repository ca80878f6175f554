package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.about.MainActivity;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** WebDavProvider2 (WebDAV and ownCloud) against Tomcat's WebdavServlet with Basic login on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebDavProviderTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void webdavAndOwnCloudListTransferAndChangeFiles() throws Exception {
        File base = Files.createTempDirectory("dav").toFile();
        File dav = new File(base, "dav"), cloud = new File(base, "cloud");
        RemoteClientScenario.fill(dav);
        RemoteClientScenario.fill(cloud);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(dav, "sub/pic.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(base, "tomcat").getPath());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.addUser("tester", "secret");
        tomcat.addRole("tester", "dav");
        addDav(tomcat, "/dav", dav);
        addDav(tomcat, "/remote.php/webdav", cloud);
        tomcat.start();
        try {
            String host = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
            // a folder below the root, a thumbnail of an image in it, and a refused login
            ServerInfo server = server(StorageProtocol.ProtocolTypeWebdav, host + "/dav/sub", "secret");
            FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), server);
            Result2<List<Metadata>> listed = client.listFiles(client.getRoot().value);
            assertTrue("list: " + listed.error, listed.success);
            List<Metadata> items = listed.value;
            assertEquals(2, items.size());
            Metadata pic = "pic.png".equals(items.get(0).getName()) ? items.get(0) : items.get(1);
            Result2<Bitmap> thumb = client.getThumbnail2(pic);
            assertTrue(thumb.success);
            assertEquals(64, thumb.value.getWidth());
            File up = File.createTempFile("upload", ".png");
            Result2<Metadata> sent = client.upload(Metadata.createLocal(up.getPath(), false), client.getRoot().value, null);
            assertEquals("/dav/sub/" + up.getName(), sent.value.getPath());
            assertEquals("/dav/sub/made/", client.createFolder(client.getRoot().value, "made").value.getPath());
            assertTrue(new File(dav, "sub/made").isDirectory());

            ServerInfo wrong = server(StorageProtocol.ProtocolTypeWebdav, host + "/dav/", "wrong");
            FileClient refused = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), wrong);
            Result2<List<Metadata>> denied = refused.listFiles(refused.getRoot().value);
            assertFalse(denied.success);
            assertEquals(3, ((ProviderException) denied.error).getErrorCode());

            RemoteClientScenario.run(server(StorageProtocol.ProtocolTypeWebdav, host + "/dav/", "secret"), dav, true);
            RemoteClientScenario.run(server(StorageProtocol.ProtocolTypeOwnCloud, host + "/remote.php/webdav", "secret"), cloud, true);
            Files.write(new File(dav, "pack.zip").toPath(), RemoteClientScenario.ZIP);
            ServerInfo root = server(StorageProtocol.ProtocolTypeWebdav, host + "/dav/", "secret");
            RemoteClientScenario.openAndDownload(activities.start(Robolectric.buildActivity(MainActivity.class)), root,
                    MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), root).getRoot().value);
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    private static void addDav(Tomcat tomcat, String path, File dir) {
        Context context = tomcat.addContext(path, dir.getPath());
        Wrapper servlet = Tomcat.addServlet(context, "dav", new WebdavServlet());
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "dav");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        context.getPipeline().addValve(new BasicAuthenticator());
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/*");
        constraint.addCollection(collection);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
    }

    /** As ServerEditDialog saves a WebDAV or ownCloud server: the URL, user and password. */
    private static ServerInfo server(StorageProtocol protocol, String url, String password) {
        ServerInfo server = new ServerInfo();
        server.setId("dav-" + protocol.name() + url.hashCode());
        server.setName(protocol.name());
        server.setProtocol(protocol);
        server.put("SERVER_URL", url);
        server.put("SMB_USER_NAME_KEY", "tester");
        server.put("SMB_PASSWORD_KEY", password);
        return server;
    }
}
