package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * A small stand-in for the cloud drives' web APIs on 127.0.0.1 (Google Drive v3, Dropbox v2, Microsoft
 * Graph, Box 2.0): only the calls the providers make, answered from one in-memory tree; every call must
 * carry the bearer token. {@link #run} walks a provider through list, download, upload, mkdir, rename
 * and delete and checks each step on the tree.
 */
final class CloudServer implements AutoCloseable {
    static final byte[] A = "alpha file content\n".getBytes(StandardCharsets.UTF_8);

    static final class Node {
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

    /** One call: method, decoded path, query, the request and its body (gunzipped). */
    static final class Call {
        final HttpExchange x;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Call(HttpExchange x) throws Exception {
            this.x = x;
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override : x.getRequestMethod();
            path = x.getRequestURI().getPath();
            String raw = x.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            InputStream in = x.getRequestBody();
            if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            body = in.readAllBytes();
        }

        String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        void send(int status, byte[] bytes, String type) throws Exception {
            if (type != null) x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
        }

        void json(int status, JsonElement value) throws Exception {
            send(status, value.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }
    }

    interface Api {
        void handle(CloudServer server, Call call) throws Exception;
    }

    final Node root;
    final String url;
    private final Map<String, Node> byId = new HashMap<>();
    private final Map<String, Object[]> uploads = new HashMap<>(); // id -> {parent or target Node, name, bytes}
    private final HttpServer http;
    private int nextId = 100;

    CloudServer(String rootId, String token, Api api) throws Exception {
        root = new Node(rootId, "", true);
        byId.put(rootId, root);
        Node sub = add(root, "sub", true, null);
        add(sub, "inner.txt", false, "inner".getBytes(StandardCharsets.UTF_8));
        add(root, "a.txt", false, A);
        add(root, "b.txt", false, "bravo".getBytes(StandardCharsets.UTF_8));
        add(root, "c.bin", false, new byte[300 * 1024]);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", x -> {
            try {
                Call call = new Call(x);
                synchronized (this) {
                    if (!("Bearer " + token).equals(call.header("Authorization"))) call.send(401, new byte[0], null);
                    else api.handle(this, call);
                }
            } catch (Exception e) {
                e.printStackTrace();
                x.sendResponseHeaders(500, -1);
            } finally {
                x.close();
            }
        });
        http.start();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    Node add(Node parent, String name, boolean folder, byte[] data) {
        Node node = new Node(String.valueOf(nextId++), name, folder);
        if (data != null) node.data = data;
        node.parent = parent;
        parent.children.add(node);
        byId.put(node.id, node);
        return node;
    }

    Node node(String id) {
        return byId.get(id);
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
        assertTrue(m.matches());
        ByteArrayOutputStream out = (ByteArrayOutputStream) session[2];
        assertEquals(Long.parseLong(m.group(1)), out.size());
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
        JsonObject arg = argText != null ? JsonParser.parseString(argText).getAsJsonObject()
                : c.body.length > 0 ? c.json() : new JsonObject();
        String route = c.path.substring("/2/files/".length());
        Node n = arg.has("path") ? s.byPath(arg.get("path").getAsString()) : null;
        if (arg.has("path") && n == null && !route.equals("create_folder_v2")) {
            c.json(409, JsonParser.parseString("{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}"));
            return;
        }
        JsonObject out = new JsonObject();
        switch (route) {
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
                assertEquals(cursor.get("offset").getAsLong(), data.size());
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
        if (parts.length == 2 && parts[1].equals("content") && c.method.equals("POST")) { // new file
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

    // ---- the walk ----

    /**
     * Lists {@code folder} (the server's root; {@code extra} items of the provider's own besides the
     * tree's), downloads a.txt, uploads a 600,000-byte file, makes a folder, renames b.txt and deletes
     * c.bin and sub.
     */
    void run(FileClient client, ServerInfo info, Metadata folder, int extra) throws Exception {
        Result2<List<Metadata>> listed = client.listFiles(folder);
        assertTrue("list: " + listed.error, listed.success);
        Map<String, Metadata> byName = new HashMap<>();
        for (Metadata m : listed.value) byName.put(m.getName(), m);
        assertEquals(4 + extra, byName.size());
        assertTrue(byName.get("sub").isFolder());
        assertFalse(byName.get("a.txt").isFolder());
        assertEquals(A.length, byName.get("a.txt").getFileSize());
        assertEquals(300 * 1024, byName.get("c.bin").getFileSize());
        assertEquals(1_700_000_000_000L, byName.get("a.txt").getModifiedTime());

        Metadata a = byName.get("a.txt");
        Metadata local = MetadataHelper.getLocalMetadata(RuntimeEnvironment.getApplication(), a, info, true);
        Result2<Void> got = client.download(a, local, null);
        assertTrue("download: " + got.error, got.success);
        assertArrayEquals(A, Files.readAllBytes(new File(local.getPath()).toPath()));

        File up = File.createTempFile("upload", ".bin");
        byte[] sent = new byte[600_000];
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 31 + i / 977);
        Files.write(up.toPath(), sent);
        Result2<Metadata> uploaded = client.upload(Metadata.createLocal(up.getPath(), false), folder, null);
        assertTrue("upload: " + uploaded.error, uploaded.success);
        synchronized (this) {
            assertArrayEquals(sent, root.child(up.getName()).data);
        }

        Result2<Metadata> made = client.createFolder(folder, "made");
        assertTrue("mkdir: " + made.error, made.success);
        assertEquals("made", made.value.getName());
        synchronized (this) {
            assertTrue(root.child("made").folder);
        }

        Result2<Void> renamed = client.rename(byName.get("b.txt"), "b2.txt");
        assertTrue("rename: " + renamed.error, renamed.success);
        synchronized (this) {
            assertNull(root.child("b.txt"));
            assertEquals("bravo", new String(root.child("b2.txt").data, StandardCharsets.UTF_8));
        }

        Result2<Void> deleted = client.deleteFiles(new ArrayList<>(Arrays.asList(byName.get("c.bin"), byName.get("sub"))));
        assertTrue("delete: " + deleted.error, deleted.success);
        synchronized (this) {
            assertNull(root.child("c.bin"));
            assertNull(root.child("sub"));
            assertEquals(5, byId.size());
        }

        Result2<List<Metadata>> again = client.listFiles(folder);
        assertTrue(again.success);
        TreeSet<String> names = new TreeSet<>();
        for (Metadata m : again.value) names.add(m.getName());
        assertTrue(names.containsAll(Arrays.asList("a.txt", "b2.txt", "made", up.getName())));
        assertEquals(4 + extra, names.size());
    }
}
