package app.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.webdav.impl.HttpDavClient;
import app.webdav.impl.HttpStatusException;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HttpDavClientTest {

    private static final String LISTING = "<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">"
            + "<D:response><D:href>/dav/</D:href><D:propstat><D:prop><D:resourcetype><D:collection/></D:resourcetype>"
            + "</D:prop></D:propstat></D:response>"
            + "<D:response><D:href>/dav/a%20b.txt</D:href><D:propstat><D:prop><D:resourcetype/>"
            + "<D:getcontentlength>5</D:getcontentlength><D:getlastmodified>Wed, 16 Dec 2026 10:00:00 GMT</D:getlastmodified>"
            + "</D:prop></D:propstat></D:response></D:multistatus>";

    @Test
    public void listsGetsAndSendsRequests() throws Exception {
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            byte[] body = new byte[0];
            int status = 201;
            if (method.equals("PROPFIND")) {
                body = LISTING.getBytes(StandardCharsets.UTF_8);
                status = 207;
            } else if (method.equals("GET")) {
                body = "hello".getBytes(StandardCharsets.UTF_8);
                status = exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpDavClient client = new HttpDavClient(false, false);
            client.setCredentials("user", "pw");

            List<RemoteFileEntry> entries = client.list(base + "/dav/");
            assertEquals(2, entries.size());
            assertTrue(entries.get(0).isFolder());
            RemoteFileEntry file = entries.get(1);
            assertFalse(file.isFolder());
            assertEquals("/dav/a b.txt", file.getPath());
            assertEquals("a b.txt", file.getName());
            assertEquals(5, file.getSize());
            assertEquals(1797415200000L, file.getLastModified().getTime());

            try (InputStream in = client.get(base + "/dav/a%20b.txt")) {
                assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            try {
                client.get(base + "/dav/missing");
                fail();
            } catch (HttpStatusException e) {
                assertEquals(404, e.getStatusCode());
            }
            client.createDirectory(base + "/dav/new/");
            client.move(base + "/dav/a.txt", base + "/dav/b.txt");
            client.delete(base + "/dav/b.txt");
            assertTrue(seen.get(0).startsWith("PROPFIND /dav/ Basic "));
            assertTrue(seen.contains("MKCOL /dav/new/ " + okhttp3.Credentials.basic("user", "pw")));
            assertTrue(seen.get(seen.size() - 2).startsWith("MOVE /dav/a.txt"));
            assertTrue(seen.get(seen.size() - 1).startsWith("DELETE /dav/b.txt"));
        } finally {
            server.stop(0);
        }
    }
}
