/*
 * Streams one media item over HTTP with byte-range support. setMedia chooses the item and its
 * server. Every request, whatever its URI, opens that item through a FileClient and hands the
 * stream to serveRange. serveRange skips to the requested start and replies 206 with Content-Range
 * and Content-Length. Requests that start past the end get 416, and read failures close the stream
 * and answer 403.
 */
package com.alrinex.fileexplorer.httpd;

import android.content.Context;
import android.util.Log;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.common.AppException;
import app.drive.StringInputStream;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MediaStreamServer extends HttpServerBase {
    private ServerInfo serverInfo;
    private Metadata metadata;
    private Context context;
    private boolean debug;

    public MediaStreamServer(Context context, int port, boolean debug) {
        super(port);
        this.debug = debug;
        this.context = context;
    }

    /**
     * Both builders add Accept-Ranges, so clients know they may seek with Range requests.
     */
    private Response buildStreamResponse(Response.Status status, String mimeType, InputStream inputStream) {
        Response response = new Response (status, mimeType, inputStream);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private Response buildTextResponse(Response.Status status, String mimeType, String content) {
        Response response = new Response (status, mimeType, content);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
    /**
     * The argument is placed after FORBIDDEN: in a plain-text body.
     */
    private Response forbidden(String mimeType) {
        return buildTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + mimeType);
    }

    @Override
    public Response serve(IHTTPSession session) {

        try {
            // Uses whatever serverInfo and metadata setMedia last stored; any exception is logged
            // and rethrown as AppException.
            FileClient fileClient = MetadataHelper.getFileClient(context, serverInfo, null);
            if (debug) Utils.logDebug("Streaming " + metadata.getPath());

            InputStream inputStream = fileClient.openStream2(metadata);

            String mimeType = Utils.getMimeType(metadata.getName());

            return serveRange(session.getHeaders(), inputStream, mimeType);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            throw new AppException("Couldn't stream the media file!");
        }
    }

    /**
     * Drops the raw byte content of the current item, so the bytes are not held after the item is
     * replaced or the server stops.
     */
    public void clearMetadata() {
        if (metadata != null) {
            metadata.setRawBytes(null);
        }
    }

    /**
     * Parses a Range header of the form bytes=start-end. bytes=100-199 gives 100 to 199.
     * bytes=100- sets start to 100, then fails to parse the empty end, leaving end at -1 so the
     * range runs to the end of the file. bytes=-500 has its dash at index 0 and is served from 0.
     * No header is treated as bytes=0-.
     */
    Response serveRange(Map<String, String> header, InputStream inputStream, String mimeType) {
        Response response;
        try {
            String rangeHeader = header.get("range");
            if (rangeHeader == null) {
                rangeHeader = "bytes=0-";
            }
            long requestPointStart = 0, requestPointEnd = -1;
            if (rangeHeader.startsWith("bytes=")) {
                rangeHeader = rangeHeader.substring("bytes=".length());

                int minus = rangeHeader.indexOf('-');
                if (minus > 0) {
                    try {
                        requestPointStart = Long.parseLong(rangeHeader.substring(0, minus));
                        requestPointEnd = Long.parseLong(rangeHeader.substring(minus + 1));
                    } catch (NumberFormatException nfe) {
                    }
                }
            }

            // The length comes from the metadata, unless the stream is a StringInputStream, which
            // reports its own length.
            long fileLen = metadata.getFileSize();
            if (inputStream instanceof StringInputStream) {
                StringInputStream sis = (StringInputStream) inputStream;
                fileLen = sis.getLength();
            }

            long dataLen = 0;

            if (requestPointStart < 0) {
                requestPointStart = 0;
            }

            // A start at or past the end closes the stream and answers 416; with fileLen 0, every
            // request lands here.
            if (requestPointStart >= fileLen) {
                if (inputStream != null)
                    inputStream.close();
                response = buildTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                return response;
            }

            // An open or too-large end is clamped to the last byte. With fileLen 1000 and
            // bytes=200-, end becomes 999 and dataLen 800, and Content-Range reads bytes
            // 200-999/1000.
            if (requestPointEnd < 0 || requestPointEnd >= fileLen) {
                requestPointEnd = fileLen - 1;
            }

            dataLen = requestPointEnd - requestPointStart + 1;
            // An end before the start would give a negative length, so the length is clamped to 0.
            if (dataLen < 0) {
                dataLen = 0;
            }

            final long _length = dataLen;

            // available reports the remaining range length, capped at Integer.MAX_VALUE, instead
            // of asking the wrapped stream.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream) {
                @Override
                public int available() throws IOException {
                    if (_length > Integer.MAX_VALUE) {
                        return Integer.MAX_VALUE;
                    }
                    return (int) _length;
                }
            };

            long skipped = 0;
            // skip may move fewer bytes than asked, or none. When it returns 0 or less, one byte
            // is read to make progress. End of stream raises IOException, which ends in 403.
            while (skipped < requestPointStart) {
                long n = bufferedInputStream.skip(requestPointStart - skipped);
                if (n <= 0) {
                    if (bufferedInputStream.read() < 0) {
                        throw new IOException("Unexpected end of stream");
                    }
                    n = 1;
                }
                skipped += n;
            }

            // A successful reply is 206 even when the whole file is sent.
            response = buildStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, bufferedInputStream);
            response.addHeader("Content-Length", "" + dataLen);
            response.addHeader("Content-Range", "bytes " + requestPointStart + "-"
                    + requestPointEnd + "/" + fileLen);
        } catch (IOException ioe) {
            Log.e(getClass().getSimpleName(), ioe.getMessage(), ioe);
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
            response = forbidden("Reading file failed.");
        }

        return (response);
    }

    /**
     * Clears the previous item's raw bytes before switching, then stores the new item for later
     * requests.
     */
    public void setMedia(ServerInfo serverInfo, Metadata metadata) {
        this.serverInfo = serverInfo;
        clearMetadata();
        this.metadata = metadata;
    }
}
