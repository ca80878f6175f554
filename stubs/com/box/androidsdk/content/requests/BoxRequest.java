// Stand-in for the Box SDK (not served; the Box cloud can't be reached): one HTTP+JSON call to BoxConfig.BASE_URL.
package com.box.androidsdk.content.requests;

import app.codec.ByteDecoder;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * The REST shape (JSON answers, "Authorization: Bearer token"; a status other than 2xx fails with
 * BoxException carrying it): GET folders/{id}/items -> {"entries":[item]}; GET files/{id} -> item;
 * GET files/{id}/content -> bytes; GET files/{id}/thumbnail.png -> bytes; POST files/content?parent_id=&name=
 * (raw bytes) -> item; POST files/{id}/content (raw bytes) -> item; PUT files/{id} or folders/{id}
 * {"name"} or {"parent":{"id"}} -> item; POST folders {"name","parent":{"id"}} -> item; DELETE files/{id},
 * folders/{id}?recursive=true; GET search?query= -> {"entries":[item]}; GET users/me -> {"id","login"}.
 * An item is {"type":"file"|"folder","id","name","size","modified_at":"ISO 8601"}.
 */
public abstract class BoxRequest<T> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    protected final BoxSession session;
    protected final String method;
    protected final String path;
    protected final Map<String, String> query = new LinkedHashMap<>();
    protected final ByteDecoder body = new ByteDecoder();
    protected ProgressListener progressListener;

    protected BoxRequest(BoxSession session, String method, String path) {
        this.session = session;
        this.method = method;
        this.path = path;
    }

    public abstract T send() throws BoxException;

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public static String url(String path) {
        return BoxConfig.BASE_URL + "/" + path;
    }

    static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    protected void field(String name, Object value) {
        try {
            body.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the call; the caller closes the response. */
    protected Response execute(RequestBody requestBody) throws BoxException {
        HttpUrl.Builder url = HttpUrl.get(url(path)).newBuilder();
        for (Map.Entry<String, String> q : query.entrySet()) {
            url.addQueryParameter(q.getKey(), q.getValue());
        }
        if (requestBody == null && (method.equals("POST") || method.equals("PUT"))) {
            requestBody = RequestBody.create(body.toString(), JSON);
        }
        Request.Builder request = new Request.Builder().url(url.build()).method(method, requestBody);
        if (session != null && session.getAuthInfo().accessToken() != null) {
            request.header("Authorization", "Bearer " + session.getAuthInfo().accessToken());
        }
        try {
            Response response = CLIENT.newCall(request.build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new BoxException(method + " " + path + ": HTTP " + response.code(), response.code());
            }
            return response;
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    protected ByteDecoder sendForJson(RequestBody requestBody) throws BoxException {
        try (Response response = execute(requestBody)) {
            String text = response.body() == null ? "" : response.body().string();
            return text.trim().isEmpty() ? new ByteDecoder() : new ByteDecoder(text);
        } catch (IOException | JSONException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    /** Streams the answer into out (closed afterwards), reporting progress. */
    protected void download(OutputStream out) throws BoxException {
        try (Response response = execute(null); OutputStream target = out) {
            long total = response.body().contentLength();
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                target.write(buffer, 0, n);
                done += n;
                if (progressListener != null) {
                    progressListener.onProgressChanged(done, total);
                }
            }
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    /** A raw byte body read from the stream, reporting progress. */
    protected RequestBody streamBody(final InputStream in) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = in.available();
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null) {
                        progressListener.onProgressChanged(done, Math.max(total, done));
                    }
                }
            }
        };
    }
}
