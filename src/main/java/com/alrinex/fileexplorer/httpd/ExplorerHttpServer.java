/*
 * Serves a browser file manager over HTTP for the directory tree under rootDirectory. serve checks
 * HTTP Basic credentials when a username is set, then routes exact URIs to handlers that list,
 * download, upload, move, delete or create entries; any other URI is served as a bundled asset.
 * Each file handler joins the client path onto rootDirectory and runs isInsideRoot before touching
 * disk, returning 403 when the resolved path leaves the root. Write handlers accept only PUT or
 * POST and parse the body first, so form fields and received files are available. One process-wide
 * instance is created by start and cleared by stopServer.
 */
package com.alrinex.fileexplorer.httpd;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import app.common.AppConstants;
import app.common.AppException;
import app.common.ResourceIdsPrimary;
import app.client.FileClient;
import app.client.MetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import app.prefs.AppHelper;
import app.storage.ServerRepository;
import app.util.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ExplorerHttpServer extends HttpServerBase {
    private int port;
    private String username;
    private String password;
    private ServerInfo serverInfo;
    private Context context;
    private String rootDirectory;
    /**
     * Fallback JSON text for handleList when serialization throws.
     */
    private String emptyString = "";

    /**
     * Private, so start is the only way to build a server. The ServerInfo loaded here by a fixed
     * key is what handleList uses to list folders.
     */
    private ExplorerHttpServer(Context context, String username, String password, int port, String rootDirectory) {
        super(null, port);
        this.context = context;
        this.username = username;
        this.password = password;
        this.port = port;
        this.rootDirectory = rootDirectory;
        ServerRepository serverRepository = new ServerRepository(context);
        this.serverInfo = serverRepository.getServerInfo("Local~InternalStorage");
    }

    /**
     * Set by start and cleared by stopServer; only one server is tracked at a time.
     */
    private static ExplorerHttpServer instance;

    /**
     * Resolves both paths with getCanonicalPath, which removes . and .. segments and follows
     * symlinks. The target must then equal the root or begin with the root plus a separator. With
     * root /sdcard/share, /sdcard/share/../x resolves outside and fails, and /sdcard/shared fails
     * because the prefix is /sdcard/share/. An empty root allows every path, and a resolution
     * error denies it.
     */
    private boolean isInsideRoot(String fullPath) {
        if (Utils.isNullOrEmpty(rootDirectory)) {
            return true;
        }
        try {
            String base = new File(rootDirectory).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    private Response forbiddenPath() {
        return new Response(Response.Status.FORBIDDEN, "text/plain", "Forbidden");
    }

    /**
     * Replaces the tracked instance with a new server and starts it; a start failure propagates as
     * IOException.
     */
    public static void start(Context context, String username, String password, int port, String rootDirectory) throws IOException {
        instance = new ExplorerHttpServer(context, username, password, port, rootDirectory);
        instance.start();
    }

    /**
     * Does nothing when no server is tracked. Otherwise it stops the server and drops the
     * reference, so a later start builds a fresh one.
     */
    public static void stopServer() {
        if (instance == null) {
            return;
        }

        instance.stop();
        instance = null;
    }

    /**
     * parseBody fills parms, where the files[] entry is the path of the received file on disk.
     * Session parameters carry the client's file name under files[] and the target folder under
     * path. The received file is then moved to root/path/fileName.
     */
    private Response handleUpload(IHTTPSession session) {
        Map<String, String> parms = new HashMap<String, String>();
        Method method = session.getMethod();
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(parms);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }

            // An empty parms map means nothing arrived in the body, so the upload is rejected with
            // 400.
            if (parms.size() <= 0) {
                return new Response(Response.Status.BAD_REQUEST, "text/plain", "Failed to upload file.");
            }

            Map<String, String> params = session.getParms();

            String fileName = params.get("files[]");
            String path = params.get("path");
            String tempFilePath = parms.get("files[]");
            // When the client sent no file name, the received file's own name is used.
            if (Utils.isNullOrEmpty(fileName)) {
                fileName = Utils.getFileName(tempFilePath);
            }

            String fullPath = Utils.joinPath(Utils.joinPath(rootDirectory, path), fileName);
            if (!isInsideRoot(fullPath)) {
                return forbiddenPath();
            }

            try {
                File destFile = new File(fullPath);
                // FileUtils.moveFile refuses an existing destination, so an existing regular file
                // is deleted first, which makes uploads overwrite. A directory at that path is
                // left in place and the move then fails with 400.
                if (destFile.isFile()) {
                    FileUtils.deleteQuietly(destFile);
                }


                FileUtils.moveFile(new File(tempFilePath), destFile);
            } catch (IOException ex) {
                return new Response(Response.Status.BAD_REQUEST, "text/plain", "Failed to upload file: " + ex.getMessage());
            }

            Response response = new Response(Response.Status.OK, "application/json", "{}");
            return response;

        }

        // GET and every other method fall through to 400.
        Response response = new Response(Response.Status.BAD_REQUEST, "text/plain", "BAD Request");
        return response;
    }

    /**
     * Maps a request URI onto the bundled asset folder: /app.js reads httpserver/app.js, and /
     * reads the index page.
     */
    private String assetPath(String uri) {
        if (uri.equals("/")) {
            return "httpserver/index.html";
        }
        return "httpserver" + uri;
    }

    /**
     * forceMkdir creates the folder and any missing parents; an existing directory counts as
     * success.
     */
    private Response handleCreateDirectory(IHTTPSession session) {
        HashMap<String, String> parms = new HashMap<String, String>();
        Method method = session.getMethod();
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(parms);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }

            Map<String, String> params = session.getParms();

            String path = params.get("path");
            String fullPath = Utils.joinPath(rootDirectory, path);
            if (!isInsideRoot(fullPath)) {
                return forbiddenPath();
            }

            try {
                FileUtils.forceMkdir(new File(fullPath));
            } catch (IOException ex) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Failed to mkdir: " + ex.getMessage());
            }

            Response response = new Response(Response.Status.OK, "application/json", "{}");
            return response;
        }

        Response response = new Response(Response.Status.BAD_REQUEST, "text/plain", "BAD Request");
        return response;
    }

    /**
     * forceDelete removes a directory with all its contents, or a single file. A missing path is
     * reported as an error and gives 500.
     */
    private Response handleDelete(IHTTPSession session) {
        HashMap<String, String> parms = new HashMap<String, String>();
        Method method = session.getMethod();
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(parms);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }

            Map<String, String> params = session.getParms();

            String path = params.get("path");
            String fullPath = Utils.joinPath(rootDirectory, path);
            if (!isInsideRoot(fullPath)) {
                return forbiddenPath();
            }

            try {
                FileUtils.forceDelete(new File(fullPath));
            } catch (IOException ex) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Failed to delete: " + ex.getMessage());
            }

            Response response = new Response(Response.Status.OK, "application/json", "{}");
            return response;
        }

        Response response = new Response(Response.Status.BAD_REQUEST, "text/plain", "BAD Request");
        return response;
    }

    /**
     * Accepts any method and reads only query parameters. The file is streamed from disk with a
     * type guessed from the path's extension.
     */
    private Response handleDownload(IHTTPSession session) {
        Map<String, String> params = session.getParms();

        String path = params.get("path");
        String fullPath = Utils.joinPath(rootDirectory, path);
        if (!isInsideRoot(fullPath)) {
            return forbiddenPath();
        }

        File localFile = new File(fullPath);
        if (!localFile.exists()) {
            return new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Any extension with no known MIME type, including none at all, falls back to
        // application/octet-stream.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = mime.getMimeTypeFromExtension(fileExtension.toLowerCase());
        if (Utils.isNullOrEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        try {
            Response response = new Response(Response.Status.OK, mimeType, new FileInputStream(localFile));
            // inline asks the browser to show the file when it can, with the path's last segment
            // as the suggested name.
            response.addHeader("Content-Disposition", "inline; filename=\"" + Utils.getFileName(path) + "\"");
            return response;
        } catch (FileNotFoundException ex) {
            return new Response(Response.Status.NOT_FOUND, "text/plain", "Failed to open file.");
        }
    }

    /**
     * Lists one folder as a JSON array sorted by name ascending, through the FileClient for the
     * stored ServerInfo rather than reading the disk directly. Folder items carry name and a path
     * ending in /, while file items also carry size.
     */
    private Response handleList(IHTTPSession session) {
        Map<String, String> params = session.getParms();

        String path = params.get("path");

        // Unlike the other handlers, a missing or empty path returns 404 before it reaches
        // joinPath.
        if (Utils.isNullOrEmpty(path)) {
            return new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }

        if (!isInsideRoot(Utils.joinPath(rootDirectory, path))) {
            return forbiddenPath();
        }

        Metadata baseMetadata = buildMetadata(path, true);


        FileClient fileClient = MetadataHelper.getFileClient(context, serverInfo);
        // The result's data field is cast to a list of Metadata without a check.
        List<Metadata> files = (List<Metadata>) fileClient.listFiles(baseMetadata).data;
        AppHelper.parallelSort(files, AppConstants.SortField.SortByName, AppConstants.SortOrder.SortOrderAscending);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Metadata metadata : files) {
            Map<String, Object> item = new HashMap<String, Object>();
            if (metadata.isFolder()) {
                item.put("path", Utils.joinPath(path, metadata.getName()) + "/");
                item.put("name", metadata.getName());
                list.add(item);
            } else {
                item.put("path", Utils.joinPath(path, metadata.getName()));
                item.put("name", metadata.getName());
                item.put("size", metadata.getFileSize());
                list.add(item);
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        String result = emptyString;
        try {
            result = mapper.writeValueAsString(list);
        } catch (JsonProcessingException ex) {
        }
        // Replaces &, < and > with JSON unicode escapes. The output is sent as text/html, so this
        // keeps markup characters out of it while the JSON still parses to the same strings.
        result = result.replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e");

        byte[] resultBytes = result.getBytes(StandardCharsets.UTF_8);

        Response response = new Response(Response.Status.OK, "text/html", new ByteArrayInputStream(resultBytes));
        return response;
    }

    /**
     * Builds the folder descriptor that listFiles needs. The name is / for the root request and
     * the last path segment otherwise; the raw path is the request path joined onto rootDirectory.
     */
    private Metadata buildMetadata(String path, boolean isDirectory) {
        Metadata baseMetadata = new Metadata();
        baseMetadata.setFolder(isDirectory);
        if (path.equals("/")) {
            baseMetadata.setName("/");
        } else {
            baseMetadata.setName(Utils.getFileName(path));
        }
        baseMetadata.setRawPath(Utils.joinPath(rootDirectory, path));
        return baseMetadata;
    }

    /**
     * Renames or relocates an entry, and both ends must pass isInsideRoot. Directories go through
     * moveDirectory and files through moveFile. Both report an existing destination as an error,
     * which gives 400 rather than overwriting.
     */
    private Response handleMove(IHTTPSession session) {
        HashMap<String, String> parms = new HashMap<String, String>();
        Method method = session.getMethod();
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(parms);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), "text/plain", re.getMessage());
            }

            Map<String, String> params = session.getParms();

            String oldPath = params.get("oldPath");
            String newPath = params.get("newPath");
            String fullOldPath = Utils.joinPath(rootDirectory, oldPath);
            String fullNewPath = Utils.joinPath(rootDirectory, newPath);
            if (!isInsideRoot(fullOldPath) || !isInsideRoot(fullNewPath)) {
                return forbiddenPath();
            }

            try {
                File oldFile = new File(fullOldPath);
                File newFile = new File(fullNewPath);
                if (oldFile.isDirectory()) {
                    FileUtils.moveDirectory(oldFile, newFile);
                } else {
                    FileUtils.moveFile(oldFile, newFile);
                }
            } catch (IOException ex) {
                return new Response(Response.Status.BAD_REQUEST, "text/plain", "Failed to move file: " + ex.getMessage());
            }

            Response response = new Response(Response.Status.OK, "application/json", "{}");
            return response;
        }

        Response response = new Response(Response.Status.BAD_REQUEST, "text/plain", "BAD Request");
        return response;
    }

    /**
     * Reads the index asset fully into memory one byte at a time through a buffered stream, then
     * fills its placeholders. %device% becomes the maker and model as Maker(Model), and %prologue%
     * becomes the localized prologue string wrapped in a paragraph.
     */
    private Response serveIndexPage() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try (InputStream inputStream = this.context.getAssets().open(assetPath("/"), AssetManager.ACCESS_STREAMING);
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                int b;
                while ((b = bufferedInputStream.read()) != -1) {
                    baos.write((byte) b);
                }
            }

            String html = baos.toString("UTF-8");
            html = html.replaceAll("%title%", "Owlfiles");
            html = html.replaceAll("%device%", Build.MANUFACTURER + "(" + Build.MODEL + ")");
            html = html.replaceAll("%header%", "Owlfiles");
            html = html.replaceAll("%prologue%", "<p>" + this.context.getString(ResourceIdsPrimary.httpPrologue) + "</p>");
            html = html.replaceAll("%prologue%", "<p>" + this.context.getString(ResourceIdsPrimary.httpPrologue) + "</p>");

            byte[] resultBytes = html.getBytes(StandardCharsets.UTF_8);

            Response response = new Response(Response.Status.OK, "text/html", new ByteArrayInputStream(resultBytes));
            return response;
        } catch (IOException ex) {
            // A missing or unreadable index asset gives 404.
            Response response = new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            return response;
        }
    }

    /**
     * Checks credentials before routing whenever a username is set that is not anonymous, in any
     * case. With no username, or with anonymous, every request is served without auth.
     */
    @Override
    public Response serve(IHTTPSession session) {
        if (!Utils.isNullOrEmpty(username) && !username.equalsIgnoreCase("anonymous")) {
            Map<String, String> headers = session.getHeaders();
            // The header is looked up in two spellings because the map lookup matches the key
            // exactly.
            String auth = headers.get("Authorization");
            if (auth == null) {
                auth = headers.get("authorization");
            }
            // A missing or non-Basic header gets 401 with a WWW-Authenticate challenge, which
            // makes browsers prompt for credentials.
            if (auth == null || !auth.toLowerCase().startsWith("basic ")) {
                Response r = new Response(Response.Status.UNAUTHORIZED, "text/plain", "Need Auth");
                r.addHeader("WWW-Authenticate", "Basic realm=\"Owlfiles\"");
                return r;
            }

            byte[] base64cred;
            try {
                // substring(6) drops the six characters of the basic prefix. Invalid Base64
                // becomes empty bytes, which then fail the colon check below.
                base64cred = Base64.decode(auth.substring(6), Base64.DEFAULT);
            } catch (IllegalArgumentException ex) {
                base64cred = new byte[0];
            }
            String result = new String(base64cred, StandardCharsets.UTF_8);
            // Splits at the first colon, so user:pa:ss yields user and pa:ss.
            int p = result.indexOf(':');
            if (p < 0) {
                Response r = new Response(Response.Status.UNAUTHORIZED, "text/plain", "Wrong username or password");
                r.addHeader("WWW-Authenticate", "Basic realm=\"Owlfiles\"");
                return r;
            }

            String clientUsername = result.substring(0, p);
            String clientPassword = result.substring(p + 1);
            // The username match ignores case. The password match is exact and is skipped when no
            // password is configured.
            if (!username.equalsIgnoreCase(clientUsername)) {
                Response r = new Response(Response.Status.UNAUTHORIZED, "text/plain", "Wrong username or password");
                r.addHeader("WWW-Authenticate", "Basic realm=\"Owlfiles\"");
                return r;
            }

            if (Utils.isNotEmpty(this.password)) {
                if (!this.password.equals(clientPassword)) {
                    Response r = new Response(Response.Status.UNAUTHORIZED, "text/plain", "Wrong username or password");
                    r.addHeader("WWW-Authenticate", "Basic realm=\"Owlfiles\"");
                    return r;
                }
            }
        }

        try {
            String uri = session.getUri();
            Utils.logDebug("[HTTP]serv: " + uri);
            // Routes by exact URI, so a trailing slash or a different case falls through to the
            // asset lookup.
            if (uri.equals("/")) {
                return serveIndexPage();
            }

            if (uri.equals("/list")) {
                return handleList(session);
            }
            if (uri.equals("/download")) {
                return handleDownload(session);
            }
            if (uri.equals("/upload")) {
                return handleUpload(session);
            }
            if (uri.equals("/move")) {
                return handleMove(session);
            }
            if (uri.equals("/delete")) {
                return handleDelete(session);
            }
            if (uri.equals("/create")) {
                return handleCreateDirectory(session);
            }

            // Everything else is served from the bundled assets; a missing asset gives 404.
            InputStream inputStream = null;
            try {
                inputStream = this.context.getAssets().open(assetPath(uri), AssetManager.ACCESS_STREAMING);
            } catch (IOException ex) {
                Response response = new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
                return response;
            }

            // html, js and css get fixed types; other extensions are looked up in the platform
            // MIME map.
            String mimeType = "";
            if (uri.endsWith(".html")) {
                mimeType = "text/html";
            } else if (uri.endsWith(".js")) {
                mimeType = "text/javascript";
            } else if (uri.endsWith(".css")) {
                mimeType = "text/css";
            } else {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
                mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
            }

            Response response = new Response(Response.Status.OK, mimeType, inputStream);
            return response;
        } catch (Exception ex) {
            // Any other exception is logged and rethrown as AppException.
            Utils.logThrowable(ex);
            throw new AppException("Couldn't server file!");
        }
    }

}
