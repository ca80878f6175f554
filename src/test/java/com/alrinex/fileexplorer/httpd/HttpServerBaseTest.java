package com.alrinex.fileexplorer.httpd;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpServerBaseTest {

    @Test
    public void servesTextAndStreamResponses() throws Exception {
        HttpServerBase server = new HttpServerBase("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (session.getUri().equals("/stream")) {
                    byte[] data = "streamed".getBytes(StandardCharsets.UTF_8);
                    return new Response(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(data));
                }
                return new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        };
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort();
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/stream").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals(8, c.getContentLength());
            try (InputStream in = c.getInputStream()) {
                assertEquals("streamed", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            c = (HttpURLConnection) new URL(base + "/other").openConnection();
            assertEquals(404, c.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
