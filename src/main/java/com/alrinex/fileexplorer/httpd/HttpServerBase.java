package com.alrinex.fileexplorer.httpd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import fi.iki.elonen.NanoHTTPD;

/**
 * The NanoHTTPD server the built-in servers extend, with a Response that can be created from a
 * text or from a stream.
 */
public abstract class HttpServerBase extends NanoHTTPD {

    public HttpServerBase(int port) {
        super(port);
    }

    public HttpServerBase(String hostname, int port) {
        super(hostname, port);
    }

    public static class Response extends NanoHTTPD.Response {

        /** A text body, sent as UTF-8 with its length. */
        public Response(IStatus status, String mimeType, String text) {
            this(status, mimeType, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
        }

        private Response(IStatus status, String mimeType, byte[] bytes) {
            super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        }

        /**
         * A stream body; its length is what the stream reports as available, and a stream that
         * reports nothing is sent chunked to its end.
         */
        public Response(IStatus status, String mimeType, InputStream data) {
            super(status, mimeType, data, available(data));
        }

        private static long available(InputStream data) {
            try {
                int available = data == null ? 0 : data.available();
                return available > 0 ? available : -1;
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
