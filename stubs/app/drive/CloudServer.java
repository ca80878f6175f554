// Stand-in for the cloud drives' web APIs and sign-in services (Google Drive v3, Dropbox v2, Microsoft
// Graph, Box 2.0; none can be reached here): one in-memory drive on 127.0.0.1 that answers the calls the
// providers make, and hands out the tokens that the sign-in stand-ins (GoogleAuthUtil's shadow, MSAL,
// Box) pass on to them.
package app.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * One drive, reached by each API under its own paths (Drive under /drive/v3, /upload/drive/v3 and
 * /download/drive/v3; Dropbox under /2 and /oauth2/token; Graph under /v1.0 and /upload; Box under /2.0).
 * Every call but /oauth2/token must carry a bearer token that {@link #signIn} or /oauth2/token gave out;
 * the account calls answer with that token's account.
 * The drive's root has id "0" (Drive and Graph also name it "root").
 */
public final class CloudServer implements AutoCloseable {
    /** The last one started and not yet closed: the sign-in stand-ins sign in here. */
    public static volatile CloudServer running;

    public static final class Node {
        final String id;
        String name;
        Node parent;
        final boolean folder;
        byte[] data = new byte[0];
        long mtime = 1_700_000_000_000L;
        final List<Node> children = new ArrayList<>();

        Node(String id, String name, boolean folder) {
            this.id = id;
            this.name = name;
            this.folder = folder;
        }

        String path() {
            return parent == null ? "" : parent.path() + "/" + name;
        }

        Node child(String childName) {
            for (Node c : children) if (c.name.equalsIgnoreCase(childName)) return c;
            return null;
        }
    }

    /** One call: method, decoded path, query (with a form body's fields), the request and its body (gunzipped). */
    public static final class Call {
        final HttpExchange x;
        final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        final byte[] body;
        String account;

        Call(HttpExchange x) throws Exception {
            this.x = x;
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override : x.getRequestMethod();
            path = x.getRequestURI().getPath();
            InputStream in = x.getRequestBody();
            if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            body = in.readAllBytes();
            String raw = x.getRequestURI().getRawQuery();
            if (String.valueOf(header("Content-Type")).startsWith("application/x-www-form-urlencoded")) raw = new String(body, StandardCharsets.UTF_8);
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        public String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        public void send(int status, byte[] bytes, String type) throws Exception {
            if (type != null) x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
        }

        public void json(int status, JsonElement value) throws Exception {
            send(status, value.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }
    }

    interface Api {
        void handle(CloudServer server, Call call) throws Exception;
    }

    public final Node root;
    public final String url;
    /** The account that the sign-in stand-ins sign in. */
    public final String user;
    private final Map<String, String> tokens = new HashMap<>(); // token -> account
    private final Map<String, String> codes = new HashMap<>(); // Dropbox authorization code (good once) -> account
    private final Map<String, String> refreshTokens = new HashMap<>(); // Dropbox refresh token -> account
    final Map<String, Node> byId = new HashMap<>();
    private final Map<String, Object[]> uploads = new HashMap<>(); // id -> {parent or target Node, name, bytes}
    private final HttpServer http;
    private int nextId = 100;

    /** Starts an empty drive of {@code user} on a free port of 127.0.0.1. */
    public CloudServer(String user) throws Exception {
        this.user = user;
        root = new Node("0", "", true);
        byId.put(root.id, root);
        http = serve("/", call -> {
            synchronized (this) {
                String auth = call.header("Authorization");
                call.account = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (call.path.equals("/oauth2/token")) grant(call);
                else if (call.account == null) call.send(401, new byte[0], null);
                else api(call.path).handle(this, call);
            }
        });
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        running = this;
    }

    /** What a stand-in answers to one call. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    /** A started server on a free port of 127.0.0.1 that hands each call under {@code path} to {@code handler}; what it throws answers 500. */
    public static HttpServer serve(String path, Handler handler) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(path, x -> {
            try {
                handler.handle(new Call(x));
            } catch (Exception e) {
                e.printStackTrace();
                x.sendResponseHeaders(500, -1);
            } finally {
                x.close();
            }
        });
        http.start();
        return http;
    }

    /** A new token for {@code account}, as its sign-in service gives out after the user signs in. */
    public synchronized String signIn(String account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    /** A new Dropbox authorization code for {@code account}, as its sign-in page gives out (in the redirect) after the user signs in. */
    public synchronized String authorize(String account) {
        String code = UUID.randomUUID().toString();
        codes.put(code, account);
        return code;
    }

    /** Dropbox's /oauth2/token: new tokens for a code that {@link #authorize} gave out or a refresh token given out here. */
    private void grant(Call call) throws Exception {
        boolean code = "authorization_code".equals(call.query.get("grant_type"));
        String account = code ? codes.remove(call.query.get("code"))
                : "refresh_token".equals(call.query.get("grant_type")) ? refreshTokens.get(call.query.get("refresh_token")) : null;
        if (account == null) {
            call.json(400, JsonParser.parseString("{\"error\":\"invalid_grant\"}"));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("token_type", "bearer");
        out.addProperty("access_token", signIn(account));
        out.addProperty("expires_in", 14_400);
        if (code) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, account);
            out.addProperty("refresh_token", refresh);
            out.addProperty("uid", accountId(account));
            out.addProperty("account_id", accountId(account));
        }
        call.json(200, out);
    }

    /** The id of an account (40 characters, as Dropbox's account ids). */
    public static String accountId(String account) {
        return String.format("dbid:%035x", account.hashCode() & 0xffffffffL);
    }

    /**
     * Points the providers' settings at this server through their system properties (read when each
     * provider class loads): GoogleDriveProvider.rootUrl, OneDriveProvider.serviceRoot,
     * DropboxProvider.httpRequestor and BoxConfig.BASE_URL.
     */
    public CloudServer pointProviders() {
        System.setProperty("gdrive.root.url", url + "/");
        System.setProperty("onedrive.service.root", url + "/v1.0");
        System.setProperty("dropbox.base.url", url);
        System.setProperty("box.base.url", url + "/2.0");
        return this;
    }

    private static Api api(String path) {
        if (path.matches("/(upload/|download/)?drive/v3/.*")) return DRIVE;
        if (path.startsWith("/2/")) return DROPBOX;
        if (path.startsWith("/2.0/")) return BOX;
        return GRAPH;
    }

    @Override
    public void close() {
        http.stop(0);
        if (running == this) running = null;
    }

    public synchronized Node add(Node parent, String name, boolean folder, byte[] data) {
        Node node = new Node(String.valueOf(nextId++), name, folder);
        if (data != null) node.data = data;
        node.parent = parent;
        parent.children.add(node);
        byId.put(node.id, node);
        return node;
    }

    Node node(String id) {
        return "root".equals(id) ? root : byId.get(id);
    }

    void remove(Node node) {
        node.parent.children.remove(node);
        List<Node> all = new ArrayList<>(Arrays.asList(node));
        for (int i = 0; i < all.size(); i++) {
            byId.remove(all.get(i).id);
            all.addAll(all.get(i).children);
        }
    }

    void move(Node node, Node parent) {
        node.parent.children.remove(node);
        node.parent = parent;
        parent.children.add(node);
    }

    /** Stores a finished upload as a new file, or as new contents of an existing file of that name. */
    Node store(Node parent, String name, byte[] data) {
        Node node = parent.child(name);
        if (node == null) node = add(parent, name, false, data);
        node.data = data;
        node.mtime = 1_700_000_100_000L;
        return node;
    }

    String upload(Object target, String name) {
        String id = "u" + nextId++;
        uploads.put(id, new Object[]{target, name, new ByteArrayOutputStream()});
        return id;
    }

    Object[] uploadSession(String id) {
        return uploads.get(id);
    }

    static String time(Node node) {
        return Instant.ofEpochMilli(node.mtime).toString();
    }

    static String tail(String path, String prefix) {
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    /** Content-Range "bytes a-b/total": appends the piece; true when the last byte has come. */
    static boolean appendRange(Object[] session, Call call) {
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(call.header("Content-Range"));
        ByteArrayOutputStream out = (ByteArrayOutputStream) session[2];
        if (!m.matches() || Long.parseLong(m.group(1)) != out.size()) throw new IllegalArgumentException("piece out of order");
        out.write(call.body, 0, call.body.length);
        return out.size() == Long.parseLong(m.group(3));
    }

    // ---- Google Drive v3 (root URL = url + "/") ----
    static JsonObject driveFile(Node n) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", n.id);
        o.addProperty("name", n.name);
        o.addProperty("mimeType", n.folder ? "application/vnd.google-apps.folder" : "application/octet-stream");
        if (!n.folder) o.addProperty("size", String.valueOf(n.data.length));
        o.addProperty("modifiedTime", time(n));
        return o;
    }

    static final Api DRIVE = (s, c) -> {
        String id = tail(c.path.replaceFirst("^/download/", "/"), "/drive/v3/files/"); // media reads come under /download
        String upId = tail(c.path, "/upload/drive/v3/files");
        if (c.query.containsKey("upload_id")) {
            Object[] up = s.uploadSession(c.query.get("upload_id"));
            if (!appendRange(up, c)) {
                c.x.getResponseHeaders().set("Range", "bytes=0-" + (((ByteArrayOutputStream) up[2]).size() - 1));
                c.send(308, new byte[0], null);
                return;
            }
            byte[] data = ((ByteArrayOutputStream) up[2]).toByteArray();
            Node n = up[0] instanceof Node ? (Node) up[0] : s.store(s.node((String) up[0]), (String) up[1], data);
            n.data = data;
            c.json(200, driveFile(n));
        } else if (upId != null) { // resumable start: POST (new, metadata names parents) or PATCH /{id}
            JsonObject meta = c.json();
            Object target = upId.isEmpty() ? meta.getAsJsonArray("parents").get(0).getAsString() : s.node(upId.substring(1));
            c.x.getResponseHeaders().set("Location", s.url + c.path + "?uploadType=resumable&upload_id=" + s.upload(target, meta.get("name").getAsString()));
            c.send(200, new byte[0], null);
        } else if (c.path.equals("/drive/v3/files") && c.method.equals("GET")) {
            Matcher m = Pattern.compile("^'([^']*)' in parents").matcher(c.query.getOrDefault("q", ""));
            JsonArray files = new JsonArray();
            Node parent = m.find() ? s.node(m.group(1)) : null;
            for (Node n : parent == null ? new ArrayList<Node>() : parent.children) files.add(driveFile(n));
            JsonObject o = new JsonObject();
            o.add("files", files);
            c.json(200, o);
        } else if (c.path.equals("/drive/v3/files") && c.method.equals("POST")) {
            JsonObject meta = c.json();
            Node parent = s.node(meta.getAsJsonArray("parents").get(0).getAsString());
            boolean folder = "application/vnd.google-apps.folder".equals(meta.get("mimeType").getAsString());
            c.json(200, driveFile(s.add(parent, meta.get("name").getAsString(), folder, null)));
        } else if (id != null && s.node(id) != null) {
            Node n = s.node(id);
            if (c.method.equals("DELETE")) {
                s.remove(n);
                c.send(204, new byte[0], null);
            } else if (c.method.equals("PATCH")) {
                JsonObject meta = c.json();
                if (meta.has("name")) n.name = meta.get("name").getAsString();
                if (c.query.containsKey("addParents")) s.move(n, s.node(c.query.get("addParents")));
                c.json(200, driveFile(n));
            } else if ("media".equals(c.query.get("alt"))) {
                String range = c.header("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                c.send(range == null ? 200 : 206, Arrays.copyOfRange(n.data, from, n.data.length), "application/octet-stream");
            } else {
                c.json(200, driveFile(n));
            }
        } else {
            c.json(404, JsonParser.parseString("{\"error\":{\"code\":404,\"message\":\"File not found\"}}"));
        }
    };

    // ---- Dropbox v2 (every host replaced by url) ----
    Node byPath(String path) {
        Node n = root;
        for (String part : path.split("/")) if (n != null && !part.isEmpty()) n = n.child(part);
        return n;
    }

    static JsonObject dropboxEntry(Node n) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", n.folder ? "folder" : "file");
        o.addProperty("name", n.name);
        o.addProperty("id", "id:" + n.id);
        o.addProperty("path_lower", n.path().toLowerCase());
        o.addProperty("path_display", n.path());
        if (!n.folder) {
            o.addProperty("client_modified", time(n));
            o.addProperty("server_modified", time(n));
            o.addProperty("rev", String.format("%016x", n.mtime));
            o.addProperty("size", n.data.length);
        }
        return o;
    }

    static final Api DROPBOX = (s, c) -> {
        String argText = c.header("Dropbox-API-Arg");
        JsonElement argJson = JsonParser.parseString(argText != null ? argText : new String(c.body, StandardCharsets.UTF_8));
        JsonObject arg = argJson.isJsonObject() ? argJson.getAsJsonObject() : new JsonObject();
        String route = c.path.replaceFirst("^/2/(files/)?", "");
        Node n = arg.has("path") ? s.byPath(arg.get("path").getAsString()) : null;
        if (arg.has("path") && n == null && !route.equals("create_folder_v2")) {
            c.json(409, JsonParser.parseString("{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}"));
            return;
        }
        JsonObject out = new JsonObject();
        switch (route) {
            case "users/get_current_account":
                String shortName = c.account.replaceFirst("@.*", "");
                out = JsonParser.parseString("{\"email_verified\":true,\"disabled\":false,\"locale\":\"en\",\"is_paired\":false,"
                        + "\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}").getAsJsonObject();
                out.addProperty("account_id", accountId(c.account));
                out.addProperty("email", c.account);
                out.addProperty("referral_link", s.url);
                JsonObject name = new JsonObject();
                for (String part : new String[]{"given_name", "surname", "familiar_name", "display_name", "abbreviated_name"}) name.addProperty(part, shortName);
                out.add("name", name);
                break;
            case "list_folder":
                JsonArray entries = new JsonArray();
                for (Node child : n.children) entries.add(dropboxEntry(child));
                out.add("entries", entries);
                out.addProperty("cursor", "c" + n.id);
                out.addProperty("has_more", false);
                break;
            case "download":
                c.x.getResponseHeaders().set("Dropbox-API-Result", dropboxEntry(n).toString());
                c.send(200, n.data, "application/octet-stream");
                return;
            case "upload_session/start":
                String sid = s.upload(null, null);
                ((ByteArrayOutputStream) s.uploadSession(sid)[2]).write(c.body);
                out.addProperty("session_id", sid);
                break;
            case "upload_session/append_v2":
            case "upload_session/finish":
                JsonObject cursor = arg.getAsJsonObject("cursor");
                ByteArrayOutputStream data = (ByteArrayOutputStream) s.uploadSession(cursor.get("session_id").getAsString())[2];
                if (cursor.get("offset").getAsLong() != data.size()) throw new IllegalArgumentException("incorrect offset");
                data.write(c.body);
                if (route.endsWith("append_v2")) {
                    c.json(200, com.google.gson.JsonNull.INSTANCE);
                    return;
                }
                String target = arg.getAsJsonObject("commit").get("path").getAsString();
                int slash = target.lastIndexOf('/');
                out = dropboxEntry(s.store(s.byPath(target.substring(0, slash)), target.substring(slash + 1), data.toByteArray()));
                break;
            case "create_folder_v2":
                String path = arg.get("path").getAsString();
                int cut = path.lastIndexOf('/');
                out.add("metadata", dropboxEntry(s.add(s.byPath(path.substring(0, cut)), path.substring(cut + 1), true, null)));
                break;
            case "move":
                Node from = s.byPath(arg.get("from_path").getAsString());
                String to = arg.get("to_path").getAsString();
                s.move(from, s.byPath(to.substring(0, to.lastIndexOf('/'))));
                from.name = to.substring(to.lastIndexOf('/') + 1);
                out = dropboxEntry(from);
                break;
            case "delete_batch":
                JsonArray done = new JsonArray();
                for (JsonElement e : arg.getAsJsonArray("entries")) {
                    Node gone = s.byPath(e.getAsJsonObject().get("path").getAsString());
                    JsonObject result = new JsonObject();
                    result.addProperty(".tag", gone == null ? "failure" : "success");
                    if (gone != null) {
                        result.add("metadata", dropboxEntry(gone));
                        s.remove(gone);
                    } else {
                        result.add("failure", JsonParser.parseString("{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}"));
                    }
                    done.add(result);
                }
                out.addProperty(".tag", "complete");
                out.add("entries", done);
                break;
            default:
                c.send(404, new byte[0], null);
                return;
        }
        c.json(200, out);
    };

    // ---- Microsoft Graph (service root = url + "/v1.0") ----
    static JsonObject graphItem(Node n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("name", n.name);
        o.addProperty("size", n.folder ? 0 : n.data.length);
        o.addProperty("lastModifiedDateTime", time(n));
        o.add(n.folder ? "folder" : "file", JsonParser.parseString(n.folder ? "{\"childCount\":" + n.children.size() + "}"
                : "{\"mimeType\":\"application/octet-stream\"}"));
        return o;
    }

    static final Api GRAPH = (s, c) -> {
        String up = tail(c.path, "/upload/");
        if (up != null) {
            Object[] session = s.uploadSession(up);
            if (!appendRange(session, c)) {
                c.json(202, JsonParser.parseString("{\"nextExpectedRanges\":[\"" + ((ByteArrayOutputStream) session[2]).size() + "-\"]}"));
            } else {
                c.json(201, graphItem(s.store((Node) session[0], (String) session[1], ((ByteArrayOutputStream) session[2]).toByteArray())));
            }
            return;
        }
        String rest = tail(c.path, "/v1.0/me/drive/");
        String[] parts = rest == null ? new String[0] : rest.split("/");
        Node n = parts.length == 0 ? null : parts[0].equals("root") ? s.root : parts.length > 1 && parts[0].equals("items") ? s.node(parts[1]) : null;
        List<String> more = parts.length == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(parts).subList(parts[0].equals("root") ? 1 : 2, parts.length));
        if (n == null) {
            c.json(404, JsonParser.parseString("{\"error\":{\"code\":\"itemNotFound\",\"message\":\"not found\"}}"));
        } else if (more.isEmpty() && c.method.equals("GET")) {
            c.json(200, graphItem(n));
        } else if (more.isEmpty() && c.method.equals("DELETE")) {
            s.remove(n);
            c.send(204, new byte[0], null);
        } else if (more.isEmpty() && c.method.equals("PATCH")) {
            JsonObject patch = c.json();
            if (patch.has("name")) n.name = patch.get("name").getAsString();
            if (patch.has("parentReference")) s.move(n, s.node(patch.getAsJsonObject("parentReference").get("id").getAsString()));
            c.json(200, graphItem(n));
        } else if (more.equals(Arrays.asList("content"))) {
            c.send(200, n.data, "application/octet-stream");
        } else if (more.equals(Arrays.asList("children")) && c.method.equals("GET")) {
            JsonArray value = new JsonArray();
            for (Node child : n.children) value.add(graphItem(child));
            JsonObject o = new JsonObject();
            o.add("value", value);
            c.json(200, o);
        } else if (more.equals(Arrays.asList("children")) && c.method.equals("POST")) {
            JsonObject item = c.json();
            c.json(201, graphItem(s.add(n, item.get("name").getAsString(), item.has("folder"), null)));
        } else if (more.size() == 3 && more.get(0).equals("children") && more.get(2).endsWith("createUploadSession")) {
            String uploadUrl = s.url + "/upload/" + s.upload(n, more.get(1));
            c.json(200, JsonParser.parseString("{\"uploadUrl\":\"" + uploadUrl + "\",\"expirationDateTime\":\"2100-01-01T00:00:00Z\",\"nextExpectedRanges\":[\"0-\"]}"));
        } else if (more.size() == 3 && more.get(0).equals("children") && more.get(2).equals("content")) {
            c.json(201, graphItem(s.store(n, more.get(1), c.body)));
        } else {
            c.send(400, new byte[0], null);
        }
    };

    // ---- Box 2.0 (BoxConfig.BASE_URL = url + "/2.0"), the shape in stubs/.../BoxRequest.java ----
    static JsonObject boxItem(Node n) {
        JsonObject o = new JsonObject();
        o.addProperty("type", n.folder ? "folder" : "file");
        o.addProperty("id", n.id);
        o.addProperty("name", n.name);
        o.addProperty("size", n.folder ? 0 : n.data.length);
        o.addProperty("modified_at", time(n));
        return o;
    }

    static final Api BOX = (s, c) -> {
        String[] parts = c.path.substring("/2.0/".length()).split("/");
        Node n = parts.length > 1 ? s.node(parts[1]) : null;
        if (c.path.equals("/2.0/users/me")) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "user");
            o.addProperty("id", accountId(c.account));
            o.addProperty("name", c.account.replaceFirst("@.*", ""));
            o.addProperty("login", c.account);
            c.json(200, o);
        } else if (parts.length == 2 && parts[1].equals("content") && c.method.equals("POST")) { // new file
            Node parent = s.node(c.query.get("parent_id"));
            if (parent.child(c.query.get("name")) != null) {
                c.send(409, new byte[0], null);
            } else {
                c.json(201, boxItem(s.store(parent, c.query.get("name"), c.body)));
            }
        } else if (parts.length == 1 && parts[0].equals("folders") && c.method.equals("POST")) {
            JsonObject body = c.json();
            Node parent = s.node(body.getAsJsonObject("parent").get("id").getAsString());
            c.json(201, boxItem(s.add(parent, body.get("name").getAsString(), true, null)));
        } else if (n == null || n.folder != parts[0].equals("folders")) {
            c.send(404, new byte[0], null);
        } else if (parts.length == 3 && parts[2].equals("items")) {
            JsonArray entries = new JsonArray();
            for (Node child : n.children) entries.add(boxItem(child));
            JsonObject o = new JsonObject();
            o.add("entries", entries);
            c.json(200, o);
        } else if (parts.length == 3 && parts[2].equals("content")) {
            if (c.method.equals("POST")) {
                n.data = c.body;
                c.json(201, boxItem(n));
            } else {
                c.send(200, n.data, "application/octet-stream");
            }
        } else if (c.method.equals("PUT")) {
            JsonObject body = c.json();
            if (body.has("name")) n.name = body.get("name").getAsString();
            if (body.has("parent")) s.move(n, s.node(body.getAsJsonObject("parent").get("id").getAsString()));
            c.json(200, boxItem(n));
        } else if (c.method.equals("DELETE")) {
            if (!n.children.isEmpty() && !"true".equals(c.query.get("recursive"))) {
                c.send(400, new byte[0], null);
            } else {
                s.remove(n);
                c.send(204, new byte[0], null);
            }
        } else {
            c.json(200, boxItem(n));
        }
    };
}
