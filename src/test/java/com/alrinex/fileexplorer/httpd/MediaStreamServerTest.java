package com.alrinex.fileexplorer.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.client.MetadataHelper;
import app.prefs.ServerControl;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media stream server serves the chosen file with byte ranges at the URL the file client gives. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamServerTest {

    @Test
    public void streamsRangesOfTheMediaFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File song = TestWait.write(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3", "0123456789");
        ServerInfo local = new ServerRepository(context).getServerInfo("Local~InternalStorage");
        List<Metadata> listed = (List<Metadata>) MetadataHelper.getFileClient(context, local)
                .listFiles(Metadata.createLocal(song.getParent(), true)).data;
        Metadata media = listed.get(0);

        HttpServerManager.getInstance().start(context, local, media);
        try {
            Uri shared = Uri.parse(MetadataHelper.getFileClient(context, local).getShareUrl(media).data);
            assertEquals("/song.mp3", shared.getPath());
            URL url = new URL("http", "127.0.0.1", shared.getPort(), shared.getPath());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
            try (InputStream in = c.getInputStream()) {
                assertEquals("2345", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            c = (HttpURLConnection) url.openConnection();
            assertEquals(206, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals("0123456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            HttpServerManager.getInstance().stopServer();
        }

        // The settings' debug server streams on the second port.
        ServerControl.startServing(context, local, media);
        try {
            int port = app.prefs.AppHelper.getSecondaryPort(context);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/x").openConnection();
            assertEquals(206, c.getResponseCode());
            assertTrue(c.getHeaderField("Accept-Ranges").equals("bytes"));
        } finally {
            ServerControl.stopServing();
        }
    }
}
