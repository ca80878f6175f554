package com.alrinex.fileexplorer.httpd;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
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
         * A stream body; its length is what the stream reports as available (for a file, what is
         * left of it), and a stream that reports nothing is sent chunked to its end.
         */
        public Response(IStatus status, String mimeType, InputStream data) {
            super(status, mimeType, data, available(data));
        }

        private static long available(InputStream data) {
            try {
                if (data instanceof FileInputStream) {
                    // available() stops at Integer.MAX_VALUE, too short for a file over 2 GiB
                    FileChannel channel = ((FileInputStream) data).getChannel();
                    long left = channel.size() - channel.position();
                    return left > 0 ? left : -1;
                }
                int available = data == null ? 0 : data.available();
                return available > 0 ? available : -1;
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
