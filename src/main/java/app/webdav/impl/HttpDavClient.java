package app.webdav.impl;

import app.webdav.RemoteFileEntry;
import app.webdav.WebDavClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WebDAV over OkHttp with Basic authentication. For https with trustAll set, any server
 * certificate and host name is accepted (a server the user marked as trusted).
 */
public class HttpDavClient implements WebDavClient {
    private static final String DAV_NS = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/>"
            + "<d:getlastmodified/></d:prop></d:propfind>";

    private final OkHttpClient httpClient;
    private String credentials;

    public HttpDavClient(boolean https, boolean trustAll) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false);
        if (https && trustAll) {
            try {
                X509TrustManager trustManager = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                builder.hostnameVerifier((hostname, session) -> true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        httpClient = builder.build();
    }

    public void setCredentials(String username, String password) {
        credentials = (username.isEmpty() && password.isEmpty()) ? null : Credentials.basic(username, password);
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (credentials != null) {
            builder.header("Authorization", credentials);
        }
        return builder;
    }

    private Response execute(Request request) throws IOException {
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new HttpStatusException(response.code(), response.message());
        }
        return response;
    }

    private void executeAndClose(Request request) throws IOException {
        execute(request).close();
    }

    @Override
    public List<RemoteFileEntry> list(String url) throws IOException {
        RequestBody body = RequestBody.create(PROPFIND_BODY, MediaType.get("application/xml; charset=utf-8"));
        Request request = request(url).header("Depth", "1").method("PROPFIND", body).build();
        byte[] xml;
        try (Response response = execute(request)) {
            xml = response.body().bytes();
        }
        return parseMultistatus(xml);
    }

    private List<RemoteFileEntry> parseMultistatus(byte[] xml) throws IOException {
        List<RemoteFileEntry> entries = new ArrayList<>();
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            document = documentBuilder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Invalid WebDAV response", e);
        }
        NodeList responses = document.getElementsByTagNameNS(DAV_NS, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = text(response, "href");
            if (href == null) {
                continue;
            }
            boolean folder = response.getElementsByTagNameNS(DAV_NS, "collection").getLength() > 0;
            long size = 0;
            String length = text(response, "getcontentlength");
            if (length != null) {
                try {
                    size = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) { }
            }
            entries.add(new RemoteFileEntry(decodePath(href.trim()), folder, size,
                    parseDate(text(response, "getlastmodified"))));
        }
        return entries;
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ignored) {
            // Parser does not know this feature.
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(DAV_NS, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    /** "http://host/a%20b/" and "/a%20b/" both give "/a b/". */
    private static String decodePath(String href) {
        try {
            String path = new URI(href).getPath();
            return path != null ? path : href;
        } catch (URISyntaxException e) {
            return href;
        }
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public InputStream get(String url) throws IOException {
        return execute(request(url).get().build()).body().byteStream();
    }

    @Override
    public void put(String url, byte[] data) throws IOException {
        executeAndClose(request(url).put(RequestBody.create(data, null)).build());
    }

    @Override
    public void upload(String url, RequestBody body) throws IOException {
        executeAndClose(request(url).put(body).build());
    }

    @Override
    public void delete(String url) throws IOException {
        executeAndClose(request(url).delete().build());
    }

    @Override
    public void move(String sourceUrl, String destinationUrl) throws IOException {
        executeAndClose(request(sourceUrl).header("Destination", destinationUrl)
                .header("Overwrite", "T").method("MOVE", null).build());
    }

    @Override
    public void createDirectory(String url) throws IOException {
        executeAndClose(request(url).method("MKCOL", null).build());
    }
}
